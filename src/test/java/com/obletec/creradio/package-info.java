/**
 * The application is created when a test first asks for it, so that the API stand-in is already
 * listening when the app starts and sends its start-up requests.
 */
@LazyApplication(LazyLoad.ON)
package com.obletec.creradio;

import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
