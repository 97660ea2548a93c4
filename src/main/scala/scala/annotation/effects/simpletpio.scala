package scala.annotation.effects

import scala.annotation.Annotation

/**
 *  The annotations of the SimpleTPIO lattice. A <code>runtimeX</code> form
 *  holds the type names of each component of an element.
 */
case class simpleTPNoIO() extends Annotation with Effect
case class simpleTPOutput() extends Annotation with Effect
class simpleTPInput extends Annotation with Effect
class simpleTPSubinput extends Annotation with Effect

case class runtimeSimpleTPInput(tps: List[List[String]]) extends Annotation with Effect
case class runtimeSimpleTPSubinput(tps: List[List[String]]) extends Annotation with Effect
