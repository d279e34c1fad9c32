/*
 * Drives the home and options menus and the MIDlet lifecycle in the emulator. A message listener
 * sees the page request from the more-games entry, and a proxy around the emulator Device counts
 * vibrate calls. Option changes are checked again after Game.fresh(true) restarts the canvas on
 * the kept record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** More games, pause and resume, sound, music and vibration. */
public class HomeTest {
    @Test
    public void moreGamesAsksTheDeviceToOpenTheVendorsPage() throws Exception {
        List<String> messages = new ArrayList<>();
        // Collects the text of each emulator message so that the request to open the page can be
        // seen.
        Message.addListener((level, title, text, e) -> messages.add(text));
        PetCanvas c = Game.home();
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.frames(2);
        assertTrue(messages.toString(), messages.toString().contains("http://www.vendor.example/wap/index.html"));
        // The game stays on the home menu (state 4) after the request.
        assertEquals(4, c.state);
    }

    @Test
    public void pauseAndResumeStopAndRestartTheUpdates() throws Exception {
        PetCanvas c = Game.home();
        GM.instance.pauseApp();
        long t = c.nextFrameTime;
        Thread.sleep(300);
        assertEquals(t, c.nextFrameTime);
        // A key pressed while paused must not stay held: resuming through startApp clears
        // keysDown.
        c.keyPressed(Game.DOWN);
        GM.instance.startApp();
        assertEquals(0, c.keysDown);
        Game.frames(1);
        assertTrue(c.nextFrameTime > t);
        c.hideNotify();
        assertTrue(c.paused);
        c.showNotify();
        assertFalse(c.paused);
    }

    @Test
    public void titleMusicAndEffectsFollowTheOptions() throws Exception {
        PetCanvas c = Game.fresh(false);
        Game.press(Game.FIRE);
        Game.waitFor(15, -1);
        assertTrue(c.musicPlaying);
        assertEquals(0, c.trackIndex);
        Game.press(Game.FIRE);
        Game.waitFor(4, -1);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(8, -1);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertFalse(c.musicOn);
        assertFalse(c.musicPlaying);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, -1);
        c = Game.fresh(true);
        Game.press(Game.FIRE);
        Game.waitFor(15, -1);
        // The music option, kept off in the store, keeps the title music silent on the next start.
        assertFalse(c.musicPlaying);
        c.pause();
        Game.call("playTrack", 2, 1);
        assertEquals(2, c.trackIndex);
        c.soundOn = false;
        c.soundStarted = false;
        // playTrack(2, 1) sets trackIndex even with music off; with soundOn and soundStarted both
        // false, playTrack(3, 1) leaves it at 2.
        Game.call("playTrack", 3, 1);
        assertEquals(2, c.trackIndex);
        c.resume();
    }

    @Test
    public void vibrationFollowsItsOption() throws Exception {
        PetCanvas c = Game.home();
        Device device = DeviceFactory.getDevice();
        int[] vibrations = {0};
        // The proxy counts vibrate calls and passes every call on to the real device, which the
        // finally block restores for later tests.
        DeviceFactory.setDevice((Device) java.lang.reflect.Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations[0]++;
                    }
                    return method.invoke(device, args);
                }));
        try {
            Game.press(Game.DOWN, Game.FIRE);
            Game.waitFor(8, -1);
            Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
            assertFalse(c.vibrateOn);
            assertEquals(0, vibrations[0]);
            Game.press(Game.FIRE);
            assertTrue(c.vibrateOn);
            // Switching vibration off vibrates not at all; switching it back on vibrates once.
            assertEquals(1, vibrations[0]);
        } finally {
            DeviceFactory.setDevice(device);
        }
    }
}
