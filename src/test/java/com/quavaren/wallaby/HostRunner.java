package com.quavaren.wallaby;

import android.os.SystemClock;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The host's clock and alarm service: Robolectric's clock is the device's wall clock. It starts at
 * the real time; a run moves it forward with shadowOf(Looper.getMainLooper()).idleFor(...), and
 * Robolectric's AlarmManager fires the alarms it passes. The app's classes that read the time for
 * alarms (the alarm clock and the sleep timer) read this clock: Robolectric instruments them, so their
 * System.currentTimeMillis() and Calendar.getInstance() calls reach the host.
 */
public class HostRunner extends RobolectricTestRunner {
    /**
     * Instrumented, so Robolectric rewrites these classes and their clock calls reach the sandbox.
     * A class that reads the time for alarms must be named here.
     */
    private static final String[] CLOCK_READERS = {"com.quavaren.wallaby.AlarmManager",
            "com.quavaren.wallaby.SleepTimer", "com.quavaren.wallaby.feature.SleepTimer"};

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        for (String reader : CLOCK_READERS) {
            builder.addInstrumentedPackage(reader);
        }
        return builder.build();
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        // Added after Robolectric's own interceptors.
        interceptors.add(new CalendarInterceptor());
        return interceptors;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // Clock must be the sandbox's copy, so start() sets the shadowed SystemClock the app sees.
        // This comes after super.beforeTest, which readies the sandbox.
        sandbox.bootstrappedClass(Clock.class).getMethod("start").invoke(null);
    }

    /**
     * Sends Calendar.getInstance calls of instrumented classes, the framework's among them, to the
     * clock. Robolectric makes its own instance inside the sandbox, so this code runs there.
     */
    public static final class CalendarInterceptor extends Interceptor {
        public CalendarInterceptor() {
            // Matches every Calendar.getInstance overload, whatever its arguments.
            super(new MethodRef(Calendar.class, "getInstance"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return new Function<Object, Object>() {
                @Override
                public Object call(Class<?> theClass, Object value, Object[] params) {
                    // Default zone and locale apply unless the call passes its own. Argument order
                    // does not matter.
                    TimeZone zone = TimeZone.getDefault();
                    Locale locale = Locale.getDefault();
                    for (Object param : params) {
                        if (param instanceof TimeZone) {
                            zone = (TimeZone) param;
                        } else if (param instanceof Locale) {
                            locale = (Locale) param;
                        }
                    }
                    return Clock.getInstance(zone, locale);
                }
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Finds the Clock method with the intercepted name and type, so Clock must declare
            // each getInstance overload an instrumented class calls. A missing one throws
            // NoSuchMethodException.
            return MethodHandles.lookup().findStatic(Clock.class, methodName, type);
        }
    }

    /** The clock inside the sandbox: what System.currentTimeMillis() gives instrumented classes. */
    public static final class Clock {
        private Clock() {
        }

        public static void start() {
            // The run starts at the host's real time. idleFor moves it on from there.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            // Alarms fire as soon as the clock passes them, with no call from the test.
            ShadowAlarmManager.setAutoSchedule(true);
        }

        public static Calendar getInstance() {
            return getInstance(TimeZone.getDefault(), Locale.getDefault());
        }

        /** The framework's own calls, such as the time picker's, give a locale or a time zone. */
        public static Calendar getInstance(Locale locale) {
            return getInstance(TimeZone.getDefault(), locale);
        }

        public static Calendar getInstance(TimeZone zone) {
            return getInstance(zone, Locale.getDefault());
        }

        public static Calendar getInstance(TimeZone zone, Locale locale) {
            Calendar calendar = Calendar.getInstance(zone, locale);
            // Reads the Robolectric clock that start() set, so the calendar follows the run's
            // time, not the host's.
            calendar.setTimeInMillis(SystemClock.uptimeMillis());
            return calendar;
        }
    }
}
