// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package app.dfu;

/** Handed to StateListener.onStarted when an update starts. */
public interface DfuController {
}
