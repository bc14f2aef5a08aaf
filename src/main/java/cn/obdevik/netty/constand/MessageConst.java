/*
 * String key constants, which are implicitly public static final as interface fields.
 */
package cn.obdevik.netty.constand;

/**
 * <p>
 * 消息常量.
 * </p>
 *
 */
public interface MessageConst {

    String auth = "auth";

    String from = "from";

    String to = "to";

    String uid = "uid";

    String gid = "gid";

}
