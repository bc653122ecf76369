package jp.co.telbetor.smartfactory.bean;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * JavaBeanベースクラス。
 */
public abstract class BeanBase implements Serializable {
  /**
   * Reflection runs on the runtime class, so fields declared in subclasses are printed as well.
   */
  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this);
  }
}
