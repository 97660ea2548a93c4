package bratarex.simpleseio

import bratarex.{EffectLattice, WithUnknownEffect}

import scala.annotation.effects.{simpleSENoIO, simpleSEOutput, simpleSEInput, simpleSESubinput}
import scala.reflect.ClassTag
import scala.tools.nsc.Global

abstract class SimpleSEIOLattice extends EffectLattice {
  val global: Global
  import global._

  lazy val simpleSENoIOClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleSENoIO"))

  lazy val simpleSEOutputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleSEOutput"))

  lazy val simpleSEInputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleSEInput"))

  lazy val simpleSESubinputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleSESubinput"))

  lazy val nothingType = definitions.NothingClass.tpe

  case class SimpleSEIOEffect(tps : List[SimpleSEIOType] = Nil, override val unknown:Boolean = false)
    extends WithUnknownEffect {

    def this(tp:SimpleSEIOType) = this(List(tp))

    override def toString =
      // For example, Output and Input with unknown set print as "@simpleSEOutput
      // @simpleSEInput+?".
      tps.map("@"+_.toString).mkString(" ") + (if(unknown) "+?" else "")
  }

  object SimpleSEIOEffect {
    def apply(tp: SimpleSEIOType) : SimpleSEIOEffect = new SimpleSEIOEffect(tp)
  }

  abstract class SimpleSEIOType {
    /**
     * A type is <= b only when b's class is the same as, or a superclass of, this type's class.
     * The four concrete types all extend SimpleSEIOType directly, so a type without its own
     * override is <= only another instance of its own class.
     */
    def lte(b: SimpleSEIOType): Boolean = b.getClass.isAssignableFrom(this.getClass)

    def lteCovariant(aTp : Type, bTp : Type) = aTp <:< bTp

    def lteContravariant(aTp : Type, bTp : Type) = bTp <:< aTp

    def lteInvariant(aTp : Type, bTp : Type) = aTp =:= bTp

    def lteCoContravariant(aTp : Type, bTp : Type) = (aTp <:< bTp) || (bTp <:< aTp)
  }

  type Effect = SimpleSEIOEffect

  val ctEvidence : ClassTag[Effect] = implicitly[ClassTag[SimpleSEIOEffect]]

  /**
   * Helper method. Used to check if an effect of type Effect is lte a list of
   * effects. Specifically, if any of the effects in the list is greater-than or equal to
   * the Effect.
   */
  def lteOneTps[T](aTp : T, bTps : List[T], lteFunc : (T, T) => Boolean) : Boolean =
    bTps.exists(bTp => lteFunc(aTp, bTp))

  /******************
   * Effect Lattice *
   ******************/

  class SimpleSEIOSimpleSENoIO extends SimpleSEIOType {
    override def lte(b: SimpleSEIOType) = true
    override def toString = "simpleSENoIO"
  }

  object SimpleSEIOSimpleSENoIO {
    def apply() = new SimpleSEIOSimpleSENoIO
    def unapply(a: SimpleSEIOSimpleSENoIO) = true
  }

  class SimpleSEIOSimpleSEOutput extends SimpleSEIOType {
    override def toString = "simpleSEOutput"
  }

  object SimpleSEIOSimpleSEOutput {
    def apply() = new SimpleSEIOSimpleSEOutput
    def unapply(a: SimpleSEIOSimpleSEOutput) = true
  }

  class SimpleSEIOSimpleSEInput extends SimpleSEIOType {
    override def toString = "simpleSEInput"
  }

  object SimpleSEIOSimpleSEInput {
    def apply() = new SimpleSEIOSimpleSEInput
    def unapply(a: SimpleSEIOSimpleSEInput) = true
  }

  class SimpleSEIOSimpleSESubinput extends SimpleSEIOType {
    /**
     * Subinput sits just under Input, so any effect holding Input also covers Subinput.
     */
    override def lte(b: SimpleSEIOType) = b match {
      case _:SimpleSEIOSimpleSESubinput => true
      case _:SimpleSEIOSimpleSEInput    => true
      case _                            => false
    }
    override def toString = "simpleSESubinput"
  }

  object SimpleSEIOSimpleSESubinput {
    def apply() = new SimpleSEIOSimpleSESubinput
    def unapply(a: SimpleSEIOSimpleSESubinput) = true
  }

  /**
   * Top is Output and Input together; Subinput lies below Input.
   */
  lazy val top : Effect = SimpleSEIOEffect(List(new SimpleSEIOSimpleSEOutput,
    new SimpleSEIOSimpleSEInput))

  lazy val bottom : Effect = SimpleSEIOEffect(List(new SimpleSEIOSimpleSENoIO))

  lazy val unknown: Effect = SimpleSEIOEffect(List(new SimpleSEIOSimpleSENoIO), true)

  def default = bottom

  /**
   * Less-than-equal function
   * Effect a <= Effect b
   */
  def lte(a : Effect, b : Effect) : Boolean = {
    (lteUnknown(a,b) || a.tps.forall(lteOne(_ : SimpleSEIOType, b)))
  }

  /**
   * lteOne
   * The SimpleSEIOType a <= some type in Effect b
   */
  def lteOne(aTp : SimpleSEIOType, b : Effect) : Boolean = aTp match {
    // NoIO is satisfied even when b has no types at all.
    case _: SimpleSEIOSimpleSENoIO => true
    case _ => b.tps.exists(bTp => aTp.lte(bTp))
  }

  /**
   *  Auxiliary function
   *  SimpleSEIOType a <= SimpleSEIOType b
   */
  def lteOneOne(aTp : SimpleSEIOType, bTp : SimpleSEIOType) : Boolean =
    aTp.lte(bTp)

  /**
   *  Given a Effect (i.e. a List[SimpleSEIOType]), eliminate
   *  redundant subtypes.
   */
  def elimSub(aTps : List[SimpleSEIOType]): List[SimpleSEIOType] = {
    aTps match {
      case t::ts =>
        // Elements of ts that are <= t are dropped. Then t itself is dropped if it is <= something
        // kept. For example, [Subinput, Input] becomes [Input].
        val (subtypes,others) = ts.partition(lteOneOne(_,t))
        val rest = elimSub(others)
        if (rest.exists(t1 => lteOneOne(t,t1))) {
          rest
        } else {
          t::rest
        }

      case Nil => Nil
    }
  }

  def revoke(aTps : List[SimpleSEIOType],
              tps : List[SimpleSEIOType]) : List[SimpleSEIOType] = {
    tps.foldLeft(aTps)(revoke(_ : List[SimpleSEIOType],_ : SimpleSEIOType))
  }

  def revoke(aTps : List[SimpleSEIOType],
              tp : SimpleSEIOType) : List[SimpleSEIOType] = {
    // Every type <= tp is removed. For example, revoking Input from [Subinput, Output] leaves
    // [Output].
    aTps.filterNot(lteOneOne(_, tp))
  }

  /**
   * Least upper bound
   * join (a : Effect, b : Effect) = a` such that
   *   (1) a <= a`
   *   (2) b <= a`
   *   (3) for all c such that a <= c and b <= c, then for all d in a`, there exists e in c s.t. d <= e)
   */
  def join(a : Effect, b : Effect) : Effect = {
    val tps =
      // A side that is <= bottom adds no types, so its NoIO entry is not carried into the result.
      // The unknown flags of both sides are still joined.
      if (a <= bottom) {
        b.tps
      } else if (b <= bottom) {
        a.tps
      } else {
        a.tps ++ b.tps
      }
    SimpleSEIOEffect(elimSub(tps), unknown = joinUnknown(a,b))
  }

  /**
   * Greatest lower bound
   * meet (a : Effect, b : Effect) = a` such that
   *   (1) a` <= a
   *   (2) a` <= b
   *   (3) for all c such that c <= a and c <= b, then for all e in c, there exists a d in a` s.t. e <= d)
   */
  def meet(a : Effect, b : Effect) : Effect = {

    val keepA = a.tps.filter(lteOne(_ : SimpleSEIOType, b))
    val keepB = b.tps.filter(lteOne(_ : SimpleSEIOType, a))

    // Types in keepA that are already covered by keepB are dropped. For example, meet({Input},
    // {Subinput}) gives keepA = [] and keepB = [Subinput], so the result is {Subinput}.
    val aNotB = keepA.filterNot({ case aTp =>
      keepB.exists({ case bTp => aTp.lte(bTp) })})

    SimpleSEIOEffect(aNotB ++ keepB,unknown = meetUnknown(a,b))
  }

  def diff(a : Effect, b : Effect) : Effect = {
    // Only the types of a that no type in b covers are kept. For example, diff({Output, Input},
    // {Subinput}) keeps both.
    val valid = a.tps.filter(!lteOne(_ : SimpleSEIOType, b))

    SimpleSEIOEffect(elimSub(valid),unknown = diffUnknown(a,b))

  }

  /**
   * The unknown flag is not copied, so the result always has unknown = false.
   */
  def getStrictPrivileges(eff: Effect) = SimpleSEIOEffect(eff.tps)

  def getStrictPrivilegesTree(eff: Effect): List[Global#Tree] = {
    // Any other SimpleSEIOType subclass would raise a MatchError here.
    eff.tps.flatMap((x:SimpleSEIOType) => x match {
      case _: SimpleSEIOSimpleSENoIO     => List(reify(simpleSENoIO()).tree)
      case _: SimpleSEIOSimpleSEOutput   => List(reify(simpleSEOutput()).tree)
      case _: SimpleSEIOSimpleSEInput    => List(reify(simpleSEInput()).tree)
      case _: SimpleSEIOSimpleSESubinput => List(reify(simpleSESubinput()).tree)
    })
  }

  type OverrideEffect = NeededEffect

  case class NeededEffect(e:Effect)

  val ctEvidenceOverrideEffect : ClassTag[OverrideEffect] =
    implicitly[ClassTag[NeededEffect]]

  def constructNeededEffect(e: Effect) : OverrideEffect =
      NeededEffect(e)
}
