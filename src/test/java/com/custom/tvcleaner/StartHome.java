package com.custom.tvcleaner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a TV does, with Robolectric as the device: installs the apps named in -Dapps
 * (package=Label,...), presents a Fire TV when -Dfiretv=true, opens LauncherActivity, prints every
 * text on the home screen and writes its picture to target/home.png. Its name keeps a plain
 * `mvn test` from running it; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("firetv")) {
            ShadowBuild.setManufacturer("Amazon");
            ShadowBuild.setBrand("Amazon");
            ShadowBuild.setModel("AFTKA");
        }
        String apps = System.getProperty("apps",
                "com.netflix.ninja=Netflix,com.google.android.youtube.tv=YouTube,org.videolan.vlc=VLC");
        for (String app : apps.split(",")) {
            String[] parts = app.split("=", 2);
            TvDevice.installApp(parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim(), true);
        }

        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View screen = home.getWindow().getDecorView();
        GridView grid = TvDevice.find(screen, GridView.class);
        TvDevice.until(() -> grid.getChildCount() > 0);

        System.out.println("=== " + home.getTitle() + " (" + PlatformDetector.PLATFORM_NAME + ") ===");
        for (String text : TvDevice.texts(screen)) {
            if (!text.isEmpty()) System.out.println(text);
        }

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: " + png.getAbsolutePath() + " ===");
    }
}
