/*
 * Stored record of one sent notification: an int channel code, the send date, the address and the
 * text.
 */
package com.melrinia.sinker.core;

import java.util.Date;

/**
 * Отправленное клиенту уведомление: канал (код ChannelType), время отправки, адрес и текст.
 */
public class SentMessageInfo extends VelnovioOrm {
  public int channelType;
  public Date date;
  public String address;
  public String text;
}
