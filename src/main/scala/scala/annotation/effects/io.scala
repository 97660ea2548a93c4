package scala.annotation.effects

import scala.annotation.Annotation

/**
 *  A method annotated as <code>io</code> is considered to possibly
 *  perform an IO operation.
 */
class io extends Annotation with Effect
