/*
 * Empty subclass that keeps all of the Firebase messaging service's inherited behavior.
 */
package com.demo.liveline;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessaginService extends FirebaseMessagingService{
}
