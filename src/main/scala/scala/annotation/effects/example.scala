package scala.annotation.effects

import scala.annotation.Annotation

/**
 *  The annotations of the example lattice. A <code>runtimeX</code> form holds
 *  the type names of each component of an element.
 */
case class reade() extends Annotation with Effect
class writee extends Annotation with Effect
class alloce extends Annotation with Effect
case class emptyRefe() extends Annotation with Effect
class test extends Annotation with Effect
case class sub() extends Annotation with Effect
class subwritee extends Annotation with Effect

case class runtimeWritee(tps: List[List[String]]) extends Annotation with Effect
case class runtimeAlloce(tps: List[List[String]]) extends Annotation with Effect
case class runtimeTest(tps: List[List[String]]) extends Annotation with Effect
case class runtimeSubwritee(tps: List[List[String]]) extends Annotation with Effect
