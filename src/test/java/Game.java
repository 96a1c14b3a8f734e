import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless mode (once per test JVM) and drives it through
 * the canvas's key events, waiting on game state with a time-out.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    private static boolean started;

    public static GameCanvas start() {
        if (!Game.started) {
            Game.started = true;
            Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
            waitFor("game started", new Condition() {
                public boolean holds() {
                    return GameCanvas.instance != null && GameCanvas.ticker != null;
                }
            });
        }
        return GameCanvas.instance;
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                GameCanvas canvas = GameCanvas.instance;
                throw new AssertionError("timed out waiting for " + what + (canvas == null ? "" : " in state " + canvas.state + " text " + canvas.textOpen + " rewards " + canvas.showRewards + " scroll " + canvas.showScroll + " revive " + canvas.reviveOpen + " prompt " + canvas.showTaskPrompt + " dialog " + get(canvas, "showDialog") + " popup " + get(canvas, "showPopup")));
            }
            sleep(10);
        }
    }

    public static void waitState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.instance.state == state;
            }
        });
    }

    /**
     * Waits until the game loop has run n more frames.
     */
    public static void frames(int n) {
        final long target = GameCanvas.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return GameCanvas.frameCount >= target;
            }
        });
    }

    /**
     * Presses and releases a key, leaving the game loop two frames to take it.
     */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Holds a key down until the condition holds.
     */
    public static void hold(int keyCode, Condition until) {
        GameCanvas.instance.keyPressed(keyCode);
        try {
            waitFor("held key " + keyCode, until);
        } finally {
            GameCanvas.instance.keyReleased(keyCode);
        }
    }

    /**
     * Holds a key down for n frames.
     */
    public static void holdFrames(int keyCode, int n) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(n);
        GameCanvas.instance.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Stops every monster on the map, so none wanders into a test that is about something else.
     */
    public static void calm() {
        for (int i = 0; i < GameCanvas.entities.size(); ++i) {
            Object entity = GameCanvas.entities.elementAt(i);
            if (entity instanceof Unit) {
                GameCanvas.stopUnit(Unit.names[((Unit)entity).typeId]);
            }
        }
    }

    /**
     * The first entity of the type with the type id on the map, or null.
     */
    public static Entity entity(Class type, int typeId) {
        for (int i = 0; i < GameCanvas.entities.size(); ++i) {
            Entity entity = (Entity)GameCanvas.entities.elementAt(i);
            if (type.isInstance(entity) && entity.typeId == typeId) {
                return entity;
            }
        }
        return null;
    }

    public static int tileX() {
        return GameCanvas.playerData.x >> 4;
    }

    public static int tileY() {
        return GameCanvas.playerData.y >> 4;
    }

    public static void toTitle() {
        GameCanvas canvas = start();
        waitFor("splash or title", new Condition() {
            public boolean holds() {
                return GameCanvas.instance.state == 1 || GameCanvas.instance.state == 2;
            }
        });
        if (canvas.state == 1) {
            press(FIRE);
            waitState(2);
        }
    }

    /**
     * Begins behind the title menu's memory gate: does what the menu's loader thread does, then
     * waits for the revealed map.
     */
    public static GameCanvas begin(boolean newGame) {
        load(newGame);
        waitOnMap();
        return GameCanvas.instance;
    }

    /**
     * Starts the loader as the title menu's entry would, without waiting.
     */
    public static void load(boolean newGame) {
        final GameCanvas canvas = start();
        if (canvas.state <= 1) {
            toTitle();
        }
        // Overlays left by an earlier test would hold the game loop.
        set(canvas, "showDialog", Boolean.FALSE);
        set(canvas, "showPopup", Boolean.FALSE);
        canvas.showEffect = false;
        set(canvas, "loadingStarted", Boolean.TRUE);
        set(canvas, "isNewGame", Boolean.valueOf(newGame));
        canvas.skipLoad = false;
        canvas.setState(8);
        new Thread() {
            public void run() {
                canvas.message = "";
                canvas.scriptRunner.vars[12] = 0;
                Animation.cache.clear();
                canvas.loadScene = new Animation("/load.bin");
                GameCanvas.startLoad(canvas);
                canvas.scriptRunner.exec("/script/load.scr");
            }
        }.start();
    }

    public static void waitOnMap() {
        waitFor("the revealed map", new Condition() {
            public boolean holds() {
                return GameCanvas.instance.state == 3 && ((Boolean)get(GameCanvas.instance, "fadeDone")).booleanValue();
            }
        });
    }

    public static Object get(Object target, String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
        }
    }
}
