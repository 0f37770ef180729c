/*
 * Stored named profile with its JSON text in content; the getters and setters only read and write
 * the two public fields.
 */
package com.melrinia.sinker.core;

/**
 * Профиль (настройки) в формате JSON.
 */
public class Profile extends VelnovioOrm {
  public String name;
  public String content;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
