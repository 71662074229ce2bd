// Stand-in for the push-messaging service's application base class: a plain Application; no
// messages are received.
package com.briritra.hazemsadeer;

import android.app.Application;

public class AirBopApplication extends Application {
}
