package com.melrinia.sinker.update;

import com.melrinia.sinker.core.VelnovioOrm;

/**
 * Принятая часть файла обновления (iBank.odb): по этим записям загрузка продолжается после
 * обрыва, в том числе после перезапуска.
 */
public class DownloadFilePart extends VelnovioOrm {
  public String fileId;
  public String filePath;
  public int fileLength;
  public int serverByteCount;

  @Override
  public String toString() {
    return "fileId=" + fileId + ";filePath=" + filePath + ";fileLength=" + fileLength + ";serverByteCount=" + serverByteCount;
  }
}
