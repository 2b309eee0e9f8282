// Stand-in for com.umeng.update.UpdateResponse (Umeng update SDK, not served): the update details,
// which the app never reads.
package com.umeng.update;

public class UpdateResponse {
}
