/*
 * Shows the details of an AudioItem when there is no metadata: the title and path come from the
 * item, and every other detail field is blanked before fillInfoView runs and dialog 2 is shown.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616459_10dde1bb29$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1581616459_10dde1bb29 owner;

    Audioplayer_1581616459_10dde1bb29$18(Audioplayer_1581616459_10dde1bb29 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Same sequence as the metadata callback, except that refreshControls runs before the fields
        // are filled.
        this.owner.removeDialog(3);
        Audioplayer_1581616459_10dde1bb29.clearInfo(this.owner);
        Audioplayer_1581616459_10dde1bb29.refreshControls(this.owner);
        this.owner.detailTitle = this.item.title;
        this.owner.detailArtist = "";
        this.owner.detailAlbum = "";
        this.owner.detailYear = "";
        this.owner.detailComment = "";
        this.owner.detailPath = this.item.path;
        Audioplayer_1581616459_10dde1bb29.fillInfoView(this.owner);
        // Because refreshControls has already run, it ran while detailsLoaded still held its
        // earlier value.
        this.owner.detailsLoaded = true;
        this.owner.showDialog(2);
    }
}
