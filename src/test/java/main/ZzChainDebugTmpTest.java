package main;

import java.lang.reflect.Field;

import org.junit.Test;

public class ZzChainDebugTmpTest {
    static String ev() {
        try {
            Field k = GameScreen.class.getDeclaredField("eventKind");
            Field i = GameScreen.class.getDeclaredField("eventId");
            k.setAccessible(true);
            i.setAccessible(true);
            return "ev " + GameState.eventActive + " " + k.get(null) + "/" + i.get(null) + " paused " + GameScreen.paused;
        } catch (Exception e) {
            return e.toString();
        }
    }

    static void trace(int frames) {
        for (int f = 0; f < frames; ++f) {
            String s = Phone.onGame(() -> {
                Actor a = GameState.actors[0];
                return "st " + GameState.state + " k" + a.kind + " s" + a.state + " " + (a.posX >> 8) + "," + (a.posY >> 8) + " vx " + a.velX + " hd " + a.hitDown + " f0 " + a.flags[0] + " cam " + GameState.camX + "," + GameState.camY + " " + ev();
            });
            System.out.println("TRACE " + GameState.levelId + " " + s);
            Phone.pause(60);
        }
    }

    @Test
    public void debug() {
        Phone.newGame();
        Phone.skipScript();
        int[] levels = { 102, 201, 301, 302, 404, 705 };
        for (int l : levels) {
            System.out.println("ENTER " + l + " " + ev());
            Phone.onGame(() -> ScriptRunner.loadLevel(l));
            Phone.waitFor(() -> GameState.state == 7 && GameState.levelId == l, 30000);
            int m = Phone.record(44);
            System.out.println("MARKER " + Phone.field(m, 7) + "," + Phone.field(m, 8) + " flags " + Phone.field(m, 2) + " active " + GameState.actors[m].flags[3] + " " + (GameState.actors[m].posX >> 8) + "," + (GameState.actors[m].posY >> 8));
            trace(l == 201 ? 60 : 25);
            Phone.skipScript();
        }
    }
}
