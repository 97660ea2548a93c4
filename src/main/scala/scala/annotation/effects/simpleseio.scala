/*
 * Four parameterless case-class annotations; unlike the other lattices here, none has a runtimeX
 * form holding type names.
 */
package scala.annotation.effects

import scala.annotation.Annotation

/**
 *  The annotations of the SimpleSEIO lattice.
 */
case class simpleSENoIO() extends Annotation with Effect
case class simpleSEOutput() extends Annotation with Effect
case class simpleSEInput() extends Annotation with Effect
case class simpleSESubinput() extends Annotation with Effect
