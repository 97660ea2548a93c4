package scala.annotation.effects

import scala.annotation.StaticAnnotation

/**
 *  Every effect annotation is an <code>Effect</code>. It is static, so it
 *  stays on a compiled method.
 */
trait Effect extends StaticAnnotation
