/*
 * Stand-in for the ad parameters of the maker's own library ru.drarovio.utilslibrary, which no
 * registry serves. Like a billing answer it says ads are shown (nothing paid); only a test sets it.
 */
package ru.drarovio.utilslibrary.ad;

public class AdParams {
    private boolean adShow = true;

    public boolean isAdShow() {
        return adShow;
    }

    public void setAdShow(boolean adShow) {
        this.adShow = adShow;
    }
}
