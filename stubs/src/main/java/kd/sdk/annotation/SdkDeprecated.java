package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host SDK's marker of deprecated extension API. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
