/*
 * Unchecked exception raised when a message's send target is empty or absent.
 */
package cn.obdevik.netty.exception;

public class NotExistException  extends RuntimeException{

    public NotExistException(String msg){
        super(msg);
    }
}
