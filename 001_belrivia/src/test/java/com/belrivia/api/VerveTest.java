package com.belrivia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 3, 4: started from Verve.initialize as an app starts it. */
@RunWith(RobolectricTestRunner.class)
public class VerveTest {
  private final List<String> told = new ArrayList<>();
  private Context context;
  private VerveOptions options;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    setStatic(Verve.class, "initializer", null);
    options = new VerveOptions();
    options.setInitializationListener(new VerveInitializationListener() {
      @Override
      public void initialized(VerveOptions verveOptions) {
        told.add("initialized");
      }

      @Override
      public void failedToInitialize(VerveException exception) {
        told.add(exception.getMessage());
      }
    });
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  private static Object getStatic(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  @Test
  public void aNullArgumentStartsNothing() throws Exception {
    Verve.initialize(null, "app-1", "secret-1", options);
    Verve.initialize(context, null, "secret-1", options);
    Verve.initialize(context, "app-1", null, options);
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(getStatic(Verve.class, "initializer"));
    assertEquals(new ArrayList<String>(), told);
  }
}
