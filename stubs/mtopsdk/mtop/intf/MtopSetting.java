/*
 * Plain stand-in for the mtop gateway SDK (not served): which stored app key signs the calls.
 */
package mtopsdk.mtop.intf;

public class MtopSetting {

    static int onlineAppKeyIndex = -1;
    static int dailyAppKeyIndex = -1;

    public static void setAppKeyIndex(int onlineIndex, int dailyIndex) {
        onlineAppKeyIndex = onlineIndex;
        dailyAppKeyIndex = dailyIndex;
    }
}
