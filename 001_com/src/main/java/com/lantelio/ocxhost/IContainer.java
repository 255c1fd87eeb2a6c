package com.lantelio.ocxhost;

import com.lantelio.jintegra.AutomationException;

import java.io.IOException;

/**
 * A container that hosts an ActiveX control in a window of its own.
 */
public interface IContainer
{
  Object create(String controlName) throws IOException, AutomationException;

  void setVisible(boolean visible) throws IOException, AutomationException;

  void move(int x, int y, int width, int height) throws IOException, AutomationException;

  IContainer newContainer() throws IOException, AutomationException;
}
