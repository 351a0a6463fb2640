// Stand-in for the AirBop push-service base class: an Application that registers with no push
// service.
package com.mivorio.dev492494.app702616;

import android.app.Application;

public class AirBopApplication extends Application {
}
