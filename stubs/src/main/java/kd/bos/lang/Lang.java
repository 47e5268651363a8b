/* Stand-in for the host platform: Lang, the language of the request (the local user's, Chinese). */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
