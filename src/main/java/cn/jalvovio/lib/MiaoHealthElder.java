/*
 * Declares the elder wearable operations; each is addressed by the hardDevKey and app_id pair and
 * finishes through the listener passed last. Writes such as adding, updating or deleting reminders
 * and contacts report through MiaoElderLinstener.onStatus. Reads such as lists, the daily report,
 * wear, position and alerts report through MiaoElderDataLinstener with a DataBean. Both listener
 * kinds carry a requestCode, so one listener can serve several calls. bindDevice and unbindDevice
 * reuse the general bind and unbind listeners.
 */
package cn.jalvovio.lib;

import cn.jalvovio.lib.listeners.MiaoBindListener;
import cn.jalvovio.lib.listeners.MiaoElderDataLinstener;
import cn.jalvovio.lib.listeners.MiaoElderLinstener;
import cn.jalvovio.lib.listeners.MiaoUnBindListener;

/**
 * 老人穿戴设备接口：提醒、日报、佩戴、联系人、位置、告警。
 * hardDevKey 为设备标识，app_id 作为设备号发送。
 * 由 MiaoCoreApplication.getMiaoHealthElderManager() 返回。
 */
public interface MiaoHealthElder {
    void addFamilyReminder(String hardDevKey, String app_id, String start_at, String start_time, int remind_type, int repeat_type, String content, MiaoElderLinstener dataLinstener);

    /**
     * remind_id names the reminder to change; the remaining arguments follow addFamilyReminder.
     */
    void updateFamilyRemind(String hardDevKey, String app_id, int remind_id, String start_at, String start_time, int remind_type, int repeat_type, String content, MiaoElderLinstener dataLinstener);

    void deleteFamilyRemind(String hardDevKey, String app_id, int remind_id, MiaoElderLinstener dataLinstener);

    void getFamilyReminderList(String hardDevKey, String app_id, MiaoElderDataLinstener dataLinstener);

    void getDailyPaper(String hardDevKey, String app_id, String report_day, MiaoElderDataLinstener dataLinstener);

    void getWearInfo(String hardDevKey, String app_id, String wear_day, MiaoElderDataLinstener dataLinstener);

    void bindDevice(String hardDevKey, String app_id, String name, String nickname, String mobile, MiaoBindListener dataLinstener);

    void unbindDevice(String hardDevKey, String app_id, MiaoUnBindListener dataLinstener);

    void addEdlerContact(String hardDevKey, String app_id, String name, String mobile, MiaoElderLinstener dataLinstener);

    void getEdlerContacts(String hardDevKey, String app_id, MiaoElderDataLinstener dataLinstener);

    /**
     * relation_id names the contact to change; deleteEdlerContact takes the same key.
     */
    void updateEdlerContact(String hardDevKey, String app_id, int relation_id, String name, String mobile, MiaoElderLinstener dataLinstener);

    void deleteEdlerContact(String hardDevKey, String app_id, int relation_id, MiaoElderLinstener dataLinstener);

    void getElderPosition(String hardDevKey, String app_id, MiaoElderDataLinstener dataLinstener);

    void getElderAlert(String hardDevKey, String app_id, MiaoElderDataLinstener dataLinstener);

    void EncourageElder(String hardDevKey, String app_id, int device_operate, MiaoElderLinstener dataLinstener);
}
