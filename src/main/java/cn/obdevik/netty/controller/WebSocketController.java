/*
 * Exposes /netty/push, where Spring binds request parameters onto a Message and MessageManager
 * routes it by type; a NotExistException from sending propagates out of the request.
 */
package cn.obdevik.netty.controller;

import cn.obdevik.netty.message.Message;
import cn.obdevik.netty.message.MessageManager;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/netty")
public class WebSocketController {

    @Resource
    private MessageManager messageManager;

    @RequestMapping("/push")
    public void push(Message msg) {
        messageManager.sendMessage(msg);
    }

}
