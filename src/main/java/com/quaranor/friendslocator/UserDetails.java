package com.quaranor.friendslocator;

/**
 * The chat's signed-in user and the partner of the open conversation.
 */
public class UserDetails {
    public static String username, password, chatWith;
}
