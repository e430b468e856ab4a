/*
 * Two constants naming help-page and privacy-policy URL kinds.
 */
package lorvavel.util;

public enum UrlType {
    helpPage,
    privacyPolicy
}
