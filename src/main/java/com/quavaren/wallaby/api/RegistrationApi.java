package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * Base interface for API with an associated
 * {@link com.quavaren.registration.RegistrationClient}.
 */
public interface RegistrationApi {
  /**
   * Constructs the associated registration client.
   *
   * @param activity         The activity instance.
   * @param provider         The feature provider instance.
   * @param registrationFeature The registration feature instance.
   * @return A new {@link RegistrationClient} instance associated with this API.
   */
  RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registrationFeature);
}
