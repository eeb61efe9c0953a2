package io.pelronia.android;

import io.pelronia.android.ui.activity.LoginActivity;
import io.pelronia.android.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void newInstallGoesToLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, LoginActivity.class);
    }
}
