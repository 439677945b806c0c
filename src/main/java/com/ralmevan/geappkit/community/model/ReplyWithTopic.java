package com.ralmevan.geappkit.community.model;

/**
 * One of the signed-in user's replies together with its topic, as "my replies" lists them.
 */
public class ReplyWithTopic extends UserReply {
}
