// Stand-in for the maker's binding library, which can't be had: only what DbDescribe calls.
package net.telvito.binding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The XPath expression that binds a type or a method to the nodes it selects.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface XPath {

	String value();
}
