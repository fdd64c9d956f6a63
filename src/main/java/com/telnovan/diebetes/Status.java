/*
 * Mutable progress snapshot: the phase is fixed at construction, and current and total are set
 * afterwards. For READING, current is the meter's record index from 1 to total; for an empty meter
 * both are 0.
 */
package com.telnovan.diebetes;

/**
 * 一次进度：状态、当前条数、总条数
 */
public class Status {
	private final DiebetesPlusStatus diebetesPlusStatus;
	private int current;
	private int total;

	public Status(DiebetesPlusStatus diebetesPlusStatus) {
		this.diebetesPlusStatus = diebetesPlusStatus;
	}

	public DiebetesPlusStatus getDiebetesPlusStatus() {
		return diebetesPlusStatus;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
