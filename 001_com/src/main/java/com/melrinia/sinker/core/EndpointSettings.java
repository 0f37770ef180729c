/*
 * Keeps trusted host names as one semicolon-separated string, and can check a host against it or
 * append a host to it.
 */
package com.melrinia.sinker.core;

import java.util.Arrays;

/**
 *  Таблица настроечных параметров
 *  Хранит список доверенных хостов
 */
public class EndpointSettings extends VelnovioOrm {
  public String trusthosts;

  public boolean checkHost(String host) {
    // The host is lower-cased but the stored entries are not, so a match needs an exactly equal
    // entry; a null host or a null list gives false.
    return (host == null || trusthosts == null) ? false : Arrays.asList(trusthosts.split(";")).contains(host.toLowerCase());
  }

  public boolean appendHost(String host) {
    // Returns false for a null or already listed host; otherwise appends it lower-cased, e.g.
    // "alpha" plus "Beta" gives "alpha;beta".
    if (host == null || checkHost(host)) {
      return false;
    }

    if (this.trusthosts == null || this.trusthosts.isEmpty()) {
      this.trusthosts = host.toLowerCase();
    }
    else {
      this.trusthosts = this.trusthosts + ';' + host.toLowerCase();
    }
    return true;
  }

  public boolean removeHost(String host) {
    throw new IllegalStateException("Method removeHost not implemented yet");
  }

  @Override
  public String toString() {
    return new StringBuffer().append("[trusthosts=").append(this.trusthosts).append("]").toString();
  }
}
