/*
 * Captures the activity's decor view into a bitmap, writes it as a PNG file and tells the user
 * with a toast; write failures are only logged.
 */
package com.milero.sdk.util.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShotUtil {

    /**
     * Saves the activity's window as account_<millis>.png in the app's pictures folder (the files
     * folder when there is no external storage).
     */
    public static void cutScreen(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a view that is not laid out yet still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir != null ? dir : activity.getFilesDir(), "account_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            ToastUtil.show(activity, "账号截图已保存");
        } catch (IOException e) {
            LogUtil.e(e);
        } finally {
            // Recycling in finally frees the pixel memory whether the write worked or threw.
            bitmap.recycle();
        }
    }
}
