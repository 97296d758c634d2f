// Removable SD card stand-in for the Robolectric host (a device, not rebuilt), which has one
// storage volume: a card put in with insert() is a local folder that shows up as a second
// volume, after the primary one.
package com.renredex.ninecam.host;

import java.io.File;
import java.nio.file.Files;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class SdCardStandIn extends ShadowContextImpl {

    private static File card;

    /** Puts a card in and gives its root folder. */
    public static File insert() throws IOException {
        card = Files.createTempDirectory("sdcard").toFile();
        return card;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] primary = super.getExternalFilesDirs(type);
        if (card == null) return primary;
        File onCard = new File(card, "Android/data/com.renredex.ninecam/files");
        onCard.mkdirs();
        File[] dirs = java.util.Arrays.copyOf(primary, primary.length + 1);
        dirs[primary.length] = onCard;
        return dirs;
    }

    @Resetter
    public static void reset() {
        card = null;
    }
}
