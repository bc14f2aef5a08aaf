/*
 * Holds the server settings that Spring Boot binds through the setters from properties under the
 * obdevik.netty prefix; a property left unset keeps the default on its field.
 */
package cn.obdevik.netty.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "obdevik.netty")
public class NettyProperties {

    private Integer port = 18080;
    
    /**
     * These are the thread counts for the boss and worker groups; in Netty a count of 0 selects
     * its default size.
     */
    private Integer boss = 1;

    private Integer work = 3;

    /**
     * This is the pending-connection queue length, passed to the listening socket as SO_BACKLOG.
     */
    private Integer backlog = 128;

    /**
     * It is applied as SO_KEEPALIVE to each accepted connection, not to the listening socket.
     */
    private Boolean keepalive = true;

    private String path = "/websocket";

    private Integer maxContentLength = 65536;

    public Integer getPort() {
        return port;
    }

    public Integer getBoss() {
        return boss;
    }

    public Integer getWork() {
        return work;
    }

    public Integer getBacklog() {
        return backlog;
    }

    public Boolean getKeepalive() {
        return keepalive;
    }

    public String getPath() {
        return path;
    }

    public Integer getMaxContentLength() {
        return maxContentLength;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setBoss(Integer boss) {
        this.boss = boss;
    }

    public void setWork(Integer work) {
        this.work = work;
    }

    public void setBacklog(Integer backlog) {
        this.backlog = backlog;
    }

    public void setKeepalive(Boolean keepalive) {
        this.keepalive = keepalive;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMaxContentLength(Integer maxContentLength) {
        this.maxContentLength = maxContentLength;
    }
}
