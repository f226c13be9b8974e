package com.nornera.android.core.private_;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAgentProviderTest
{

  @Test
  public void returnsThePlatformDefaultUserAgent()
  {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(WebSettings.getDefaultUserAgent(context), UserAgentProvider.getUserAgent(context));
  }
}
