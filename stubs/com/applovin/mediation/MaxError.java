// Stand-in for the AppLovin SDK, written for this project.
package com.applovin.mediation;

/**
 * No code or message here, unlike the SDK's MaxError, which has getCode and getMessage.
 */
public interface MaxError {
}
