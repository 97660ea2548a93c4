package scala.annotation.effects

import scala.annotation.Annotation

/**
 *  The annotations of the MyIO lattice. A <code>runtimeX</code> form holds
 *  the type names of each component of an element.
 */
case class myNoIo() extends Annotation with Effect
class myIo extends Annotation with Effect
class mySub extends Annotation with Effect
class mySmallest extends Annotation with Effect
class input extends Annotation with Effect
class output extends Annotation with Effect

case class runtimeMyIo(tps: List[List[String]]) extends Annotation with Effect
case class runtimeMySub(tps: List[List[String]]) extends Annotation with Effect
case class runtimeMySmallest(tps: List[List[String]]) extends Annotation with Effect
case class runtimeInput(tps: List[List[String]]) extends Annotation with Effect
case class runtimeOutput(tps: List[List[String]]) extends Annotation with Effect
