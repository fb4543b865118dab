package com.caltavik.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app: GameActivity as Android launches it, with its main looper run in real time for
 * launch.seconds seconds (default 5). Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws InterruptedException {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        App.runFor(Integer.getInteger("launch.seconds", 5) * 1000L);
        game.pause().stop().destroy();
    }
}
