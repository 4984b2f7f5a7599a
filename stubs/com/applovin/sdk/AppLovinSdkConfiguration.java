// Stand-in for the AppLovin SDK, written for this project: the configuration handed to initializeSdk's listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
