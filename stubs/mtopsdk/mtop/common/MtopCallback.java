/*
 * Plain stand-in for the mtop gateway SDK (not served): the listener told when a call finishes.
 */
package mtopsdk.mtop.common;

public interface MtopCallback {

    interface MtopFinishListener {
        void onFinished(MtopFinishEvent event, Object reqContext);
    }
}
