/*
 * Global mutable switch, false by default, read on every writeLog call.
 */
package com.telnovan.util;

/**
 * 调试开关：为 true 时 DiebetesPlusService.writeLog 输出连接信息
 */
public class DiebetesDebugFlags {
	public static boolean debugFlag = false;
}
