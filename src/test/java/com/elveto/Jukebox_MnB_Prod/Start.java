package com.elveto.Jukebox_MnB_Prod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.Jukebox_MnB_Prod.activities.SignupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the content server's stand-in on this machine and launches the app as Android would
 * (the Application, then the launcher SignupActivity, then each activity it starts), printing the texts on
 * each screen and writing a PNG of it. With -Demail=... -Dpassword=... the sign-in form is filled and sent.
 * Run: mvn -B -ntp test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase
{
    @Test
    public void start() throws Exception
    {
        grantStartPermissions();
        Activity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        waitUntil("the sign-in form", () -> screenText(activity.getWindow().getDecorView()).contains("Forgot"));
        show(activity, "signup");
        String email = System.getProperty("email");
        if (email == null)
            return;
        for (View v : activity.getWindow().getDecorView().getTouchables())
            if (v instanceof EditText && v.getTag() instanceof Map)
                ((EditText) v).setText("email".equals(((Map<?, ?>) v.getTag()).get("name")) ? email : System.getProperty("password"));
        textView(activity.getWindow().getDecorView(), "Sign in").performClick();
        Activity current = activity;
        while (!(current instanceof MainActivity))
        {
            Activity from = current;
            waitUntil("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
            Intent next = shadowOf(from).getNextStartedActivity();
            current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        show(openDrawer(current), "main");
    }

    private static void show(Activity activity, String name) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + "\n" + screenText(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(written to target/" + name + ".png)");
    }
}
