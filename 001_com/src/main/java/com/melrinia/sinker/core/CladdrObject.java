package com.melrinia.sinker.core;

public class CladdrObject extends VelnovioOrm {
}
