package com.quaredex.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Takes each push that Firebase delivers: acknowledges it, rings a call (data type "call"),
 *  shows anything else. Data keys: type, title, body, hash. */
public class PushService extends FirebaseMessagingService {
  @Override public void onMessageReceived(RemoteMessage m) {
    Push.ack(this, m.getMessageId());
    Map<String, String> d = m.getData();
    String hash = d.containsKey("hash") ? d.get("hash") : "";
    int nid = ("push" + hash).hashCode();
    if ("call".equals(d.get("type"))) Push.ring(this, d.get("title"), d.get("body"), hash, nid);
    else LiveService.show(this, LiveService.CH_MSG, d.get("title"), d.get("body"), hash, nid);
  }
}
