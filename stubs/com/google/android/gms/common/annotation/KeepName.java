// Stand-in for com.google.android.gms.common.annotation.KeepName (Google Play services basement):
// marks a class or member whose name a shrinker must keep. Nothing shrinks this build, so it is
// only a marker kept in the class file.
package com.google.android.gms.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface KeepName {
}
