/*
 * Empty subclass that keeps all of the Firebase instance ID service's inherited behavior.
 */
package com.demo.liveline;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
}
