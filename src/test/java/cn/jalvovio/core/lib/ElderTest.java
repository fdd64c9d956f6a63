/*
 * Robolectric tests that drive MiaoHealthElder's watch binding, family reminders, contacts, daily
 * summary, wear info, position, alert and encouragement calls. Each call goes through
 * Replies.reply, and the assertions read its array as the listener method's name followed by the
 * values that method received. In data replies the second element is compared with a fixed number
 * for each call, and the third is cast to that call's bean. Most tests start with a fresh user
 * that binds WATCH; the @After method unbinds it so the next test can bind it again.
 */
package cn.jalvovio.core.lib;

import static cn.jalvovio.core.lib.Replies.health;
import static cn.jalvovio.core.lib.Replies.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.jalvovio.lib.MiaoHealthElder;
import cn.jalvovio.lib.listeners.MiaoBindListener;
import cn.jalvovio.lib.listeners.MiaoElderDataLinstener;
import cn.jalvovio.lib.listeners.MiaoElderLinstener;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;
import cn.jalvovio.lib.listeners.MiaoUnBindListener;
import cn.jalvovio.lib.model.ElderAlertBean;
import cn.jalvovio.lib.model.ElderAlertsListBean;
import cn.jalvovio.lib.model.ElderContactBean;
import cn.jalvovio.lib.model.ElderContactsListBean;
import cn.jalvovio.lib.model.ElderDailyPaperBean;
import cn.jalvovio.lib.model.ElderFamilyBean;
import cn.jalvovio.lib.model.ElderFamilyList;
import cn.jalvovio.lib.model.ElderPositionBean;
import cn.jalvovio.lib.model.ElderPositionsListBean;
import cn.jalvovio.lib.model.ElderWearInfo;
import cn.jalvovio.lib.model.ElderWearInfoList;

/** Issue 4: the elder-care jobs through MiaoHealthElder against the server stand-in (its seeded watch). */
@RunWith(RobolectricTestRunner.class)
public class ElderTest {
    /**
     * NO is passed as the second argument of every elder call; the only watch id expected to bind
     * is WATCH.
     */
    private static final String WATCH = "ELDER-WATCH-01", NO = TestApp.APP_ID;

    private static MiaoHealthElder elder() {
        return MiaoCoreApplication.getMiaoHealthElderManager();
    }

    /**
     * Returns the raw reply array, so callers can check either the success values or the error
     * code and message.
     */
    private static Object[] bind(String watch) {
        return reply(MiaoBindListener.class, l -> elder().bindDevice(watch, NO, "Li Hua", "Grandpa", "13800000000", l));
    }

    /**
     * Only the callback name is asserted; a failed bind stops the test here.
     */
    private static void newUserWithTheWatch() {
        Replies.newUser();
        assertEquals("onBindDeviceSuccess", bind(WATCH)[0]);
    }

    @After
    public void releaseTheWatch() {
        reply(MiaoUnBindListener.class, l -> elder().unbindDevice(WATCH, NO, l));
    }

    @Test
    public void bindAndUnbindTheWatchWhileAnotherUsersOrAnUnknownWatchIsRefused() {
        // The first user's id is kept so the test can switch back to the owner later.
        String first = Replies.newUser();
        assertArrayEquals(new Object[]{"onBindDeviceSuccess", "1"}, bind(WATCH));
        Replies.newUser();
        // A watch bound to another user is refused with an error code and message, not a success
        // with "0".
        assertArrayEquals(new Object[]{"onError", 40120, "device bound by another user"}, bind(WATCH));
        // An id the server does not know gets 404 and a message that names the id.
        assertArrayEquals(new Object[]{"onError", 404, "unknown elder device NO-SUCH"}, bind("NO-SUCH"));

        // The first user is registered again before unbinding: the owner's unbind answers 1, and
        // repeating it answers 0 because nothing is bound any more.
        assertEquals("onSuccess", reply(MiaoRegisterListener.class, l -> health().registerUserIdentity(first, l))[0]);
        assertArrayEquals(new Object[]{"onUnBindResponse", 1}, reply(MiaoUnBindListener.class, l -> elder().unbindDevice(WATCH, NO, l)));
        assertArrayEquals(new Object[]{"onUnBindResponse", 0}, reply(MiaoUnBindListener.class, l -> elder().unbindDevice(WATCH, NO, l)));
    }

    /**
     * Checks that the reply carries the list call's number before unwrapping the list; called
     * after each change.
     */
    private static List<ElderFamilyBean> reminders() {
        Object[] r = reply(MiaoElderDataLinstener.class, l -> elder().getFamilyReminderList(WATCH, NO, l));
        assertEquals(10004, r[1]);
        return ((ElderFamilyList) r[2]).getData();
    }

    @Test
    public void familyRemindersAreAddedListedEditedAndDeleted() {
        newUserWithTheWatch();
        // Counting before the add keeps the test independent of reminders that already exist.
        int before = reminders().size();
        assertArrayEquals(new Object[]{"onStatus", 10001, 1}, reply(MiaoElderLinstener.class,
                l -> elder().addFamilyReminder(WATCH, NO, "2024-05-02", "08:00", 1, 0, "Take pills", l)));
        List<ElderFamilyBean> list = reminders();
        // The new reminder is expected at the end of the list; its server id drives the update and
        // delete calls below.
        ElderFamilyBean added = list.get(list.size() - 1);
        assertEquals(before + 1, list.size());
        assertEquals("Take pills", added.getContent());
        int id = added.getId();

        assertArrayEquals(new Object[]{"onStatus", 10002, 1}, reply(MiaoElderLinstener.class,
                l -> elder().updateFamilyRemind(WATCH, NO, id, "2024-05-02", "09:30", 1, 1, "Take two pills", l)));
        list = reminders();
        assertEquals("Take two pills", list.get(list.size() - 1).getContent());
        // The update is checked on both content and start time, read again from the list.
        assertEquals("09:30", list.get(list.size() - 1).getStart_time());

        assertArrayEquals(new Object[]{"onStatus", 10003, 1}, reply(MiaoElderLinstener.class, l -> elder().deleteFamilyRemind(WATCH, NO, id, l)));
        // After the delete the count is back to what it was before the add.
        assertEquals(before, reminders().size());
        // Deleting or updating the removed id fails with that call's own number, 404, and a
        // message naming the id.
        assertArrayEquals(new Object[]{"onError", 10003, 404, "unknown id " + id},
                reply(MiaoElderLinstener.class, l -> elder().deleteFamilyRemind(WATCH, NO, id, l)));
        assertArrayEquals(new Object[]{"onError", 10002, 404, "unknown id " + id}, reply(MiaoElderLinstener.class,
                l -> elder().updateFamilyRemind(WATCH, NO, id, "2024-05-02", "09:30", 1, 1, "x", l)));
        // Listing for an unknown watch gets the same 404 shape as the other unknown-watch errors.
        assertArrayEquals(new Object[]{"onError", 10004, 404, "unknown elder device NO-SUCH"},
                reply(MiaoElderDataLinstener.class, l -> elder().getFamilyReminderList("NO-SUCH", NO, l)));
    }

    /**
     * Same pattern as reminders, with the contact list's number and bean.
     */
    private static List<ElderContactBean> contacts() {
        Object[] r = reply(MiaoElderDataLinstener.class, l -> elder().getEdlerContacts(WATCH, NO, l));
        assertEquals(10007, r[1]);
        return ((ElderContactsListBean) r[2]).getElderContactsBeen();
    }

    @Test
    public void contactsAreAddedListedEditedAndDeleted() {
        newUserWithTheWatch();
        int before = contacts().size();
        assertArrayEquals(new Object[]{"onStatus", 10006, 1}, reply(MiaoElderLinstener.class,
                l -> elder().addEdlerContact(WATCH, NO, "Wang Fang", "13900000001", l)));
        List<ElderContactBean> list = contacts();
        ElderContactBean added = list.get(list.size() - 1);
        // The added contact is taken from the end of the list, as with reminders.
        assertEquals("Wang Fang", added.getName());
        int id = added.getId();

        assertArrayEquals(new Object[]{"onStatus", 10008, 1}, reply(MiaoElderLinstener.class,
                l -> elder().updateEdlerContact(WATCH, NO, id, "Wang Fang", "13900000002", l)));
        list = contacts();
        assertEquals("13900000002", list.get(list.size() - 1).getMobile());

        // Deleting a contact reports its own call number in the onStatus reply.
        assertArrayEquals(new Object[]{"onStatus", 10012, 1}, reply(MiaoElderLinstener.class, l -> elder().deleteEdlerContact(WATCH, NO, id, l)));
        assertEquals(before, contacts().size());
        // Updating a deleted contact fails with 404 and a message naming the id.
        assertArrayEquals(new Object[]{"onError", 10008, 404, "unknown id " + id}, reply(MiaoElderLinstener.class,
                l -> elder().updateEdlerContact(WATCH, NO, id, "x", "1", l)));
    }

    @Test
    public void dailyPaperAndWearInfoOfADay() {
        newUserWithTheWatch();
        // The summary asks for one day; the step and wear figures are the values the server
        // returns for WATCH on that day.
        Object[] paper = reply(MiaoElderDataLinstener.class, l -> elder().getDailyPaper(WATCH, NO, "2024-05-01", l));
        assertEquals(10005, paper[1]);
        assertEquals(6420, ((ElderDailyPaperBean) paper[2]).getStep_sum());
        assertEquals(900, ((ElderDailyPaperBean) paper[2]).getValid_wear());
        // An unknown watch gets the summary call's number with 404.
        assertArrayEquals(new Object[]{"onError", 10005, 404, "unknown elder device NO-SUCH"},
                reply(MiaoElderDataLinstener.class, l -> elder().getDailyPaper("NO-SUCH", NO, "2024-05-01", l)));

        Object[] wear = reply(MiaoElderDataLinstener.class, l -> elder().getWearInfo(WATCH, NO, "2024-05-01", l));
        assertEquals(10006, wear[1]);
        List<ElderWearInfo> day = ((ElderWearInfoList) wear[2]).getData();
        // The wear info for that day has two entries; the second entry's end time is compared as a
        // long in milliseconds.
        assertEquals(2, day.size());
        assertEquals("sleep", day.get(0).getBehavior_state());
        assertEquals(1714572000000L, day.get(1).getEnd_time());
    }

    @Test
    public void positionAlertAndEncouragementWhileAnUnknownWatchGetsTheServersError() {
        newUserWithTheWatch();
        Object[] where = reply(MiaoElderDataLinstener.class, l -> elder().getElderPosition(WATCH, NO, l));
        List<ElderPositionBean> positions = ((ElderPositionsListBean) where[2]).getElderPositionBeanArrayList();
        // Only the second position is checked; the longitude is a double, compared within 1e-9.
        assertEquals("Park", positions.get(1).getPosition());
        assertEquals(116.4039, positions.get(1).getLongitude(), 1e-9);

        Object[] alerts = reply(MiaoElderDataLinstener.class, l -> elder().getElderAlert(WATCH, NO, l));
        assertEquals(10010, alerts[1]);
        // The first alert of the list is expected to be of type "sos".
        assertEquals("sos", ((ElderAlertBean) ((ElderAlertsListBean) alerts[2]).getElderAlertBeanArrayList().get(0)).getAlert_type());

        // Encouraging the watch with level 2 answers onStatus with success 1.
        assertArrayEquals(new Object[]{"onStatus", 10011, 1}, reply(MiaoElderLinstener.class, l -> elder().EncourageElder(WATCH, NO, 2, l)));
        // Asking the position of an unknown watch gets the server's 404 error with that call's
        // number.
        assertArrayEquals(new Object[]{"onError", 10009, 404, "unknown elder device NO-SUCH"},
                reply(MiaoElderDataLinstener.class, l -> elder().getElderPosition("NO-SUCH", NO, l)));
    }
}
