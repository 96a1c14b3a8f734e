/*
 * Supplies Java Sound with a mixer and a line that are both dynamic proxies served by one handler.
 * The mixer offers only lines whose first format runs at 16000 Hz, and each write on such a line
 * adds one to the static tones counter. Other calls get empty or zero answers, so nothing is ever
 * played; a test reads tones before and after an action.
 */
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for the tests: a mixer whose one line takes MicroEmulator's 16 kHz tones
 * (Manager.playTone) and counts the writes, so a test can tell whether a tone was played.
 */
public class ToneMixer
extends MixerProvider {
    /**
     * Volatile because write may run on a different thread from the test that reads the count.
     */
    public static volatile int tones;
    /**
     * An anonymous subclass is used because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("tones", "tests", "counts tones", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    /**
     * Any info asked for gets a fresh proxy; the argument is not checked.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer)proxy(Mixer.class);
    }

    /**
     * Anything but a DataLine.Info whose first format has a 16000 Hz sample rate is refused,
     * including a line with no formats.
     */
    static boolean tone(Object info) {
        return info instanceof DataLine.Info && ((DataLine.Info)info).getFormats().length > 0 && ((DataLine.Info)info).getFormats()[0].getSampleRate() == 16000f;
    }

    /**
     * Methods are matched by name only, so the same handler answers for both the Mixer and the
     * SourceDataLine proxies.
     */
    static Object proxy(Class type) {
        return Proxy.newProxyInstance(ToneMixer.class.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                Class result = method.getReturnType();
                if (name.equals("getMixerInfo")) {
                    return INFO;
                } else if (name.equals("isLineSupported")) {
                    return Boolean.valueOf(tone(args[0]));
                } else if (name.equals("getLine")) {
                    if (!tone(args[0])) {
                        throw new IllegalArgumentException("not a tone line");
                    }
                    return proxy(SourceDataLine.class);
                } else if (name.equals("write")) {
                    ++tones;
                    // Returning the length argument reports every byte as written, so a caller
                    // never waits to write the rest.
                    return args[2];
                } else if (name.equals("equals")) {
                    return Boolean.valueOf(self == args[0]);
                } else if (name.equals("hashCode")) {
                    return Integer.valueOf(System.identityHashCode(self));
                } else if (name.equals("toString")) {
                    return "tone line";
                } else if (result.isArray()) {
                    return Array.newInstance(result.getComponentType(), 0);
                } else if (result == boolean.class) {
                    return Boolean.FALSE;
                } else if (result == int.class) {
                    return Integer.valueOf(0);
                } else if (result == long.class) {
                    return Long.valueOf(0L);
                } else if (result == float.class) {
                    return Float.valueOf(0f);
                }
                return null;
            }
        });
    }
}
