// Stand-in for the Facebook SDK's FacebookException (not runnable here): a log in failure.
package com.facebook;

public class FacebookException extends RuntimeException {
}
