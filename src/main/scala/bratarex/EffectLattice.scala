package bratarex

import scala.reflect.ClassTag
import scala.tools.nsc.Global

/**
 * The base of every effect lattice over the compiler that the caller hands in as global.
 */
abstract class EffectLattice {
  val global: Global

  type Effect <: WithUnknownEffect
  val ctEvidence: ClassTag[Effect]

  def top: Effect
  def bottom: Effect
  def unknown: Effect
  def default: Effect

  def lte(a: Effect, b: Effect): Boolean
  def join(a: Effect, b: Effect): Effect
  def meet(a: Effect, b: Effect): Effect
  def diff(a: Effect, b: Effect): Effect

  def getStrictPrivileges(eff: Effect): Effect
  def getStrictPrivilegesTree(eff: Effect): List[Global#Tree]

  type OverrideEffect
  val ctEvidenceOverrideEffect: ClassTag[OverrideEffect]
  def constructNeededEffect(e: Effect): OverrideEffect

  // The unknown flag of each result. An unknown b may hold whatever a lists, while a's unknown part
  // may be empty, so only b's flag can make a <= b.
  def lteUnknown(a: Effect, b: Effect): Boolean = b.unknown
  def joinUnknown(a: Effect, b: Effect): Boolean = a.unknown || b.unknown
  def meetUnknown(a: Effect, b: Effect): Boolean = a.unknown && b.unknown
  def diffUnknown(a: Effect, b: Effect): Boolean = a.unknown

  implicit class EffectOps(a: Effect) {
    def <=(b: Effect): Boolean = lte(a, b)
  }
}
