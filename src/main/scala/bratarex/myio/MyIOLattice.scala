/*
 * Defines an effect lattice for I/O privileges in a Scala compiler plugin, where an effect is a
 * list of privilege elements plus an unknown flag. Each element kind carries lists of compiler
 * Types and decides through its lte whether it lies below another element, using subtype checks on
 * those lists. The lattice operations lte, join, meet and diff are built from these per-element
 * comparisons, with elimSub keeping results free of elements covered by others.
 * getStrictPrivilegesTree turns an effect back into syntax trees that rebuild the same privileges
 * at runtime. The unknown flag is combined by the inherited lteUnknown, joinUnknown, meetUnknown
 * and diffUnknown.
 */
package bratarex.myio

import bratarex.{EffectLattice, WithUnknownEffect}
import scala.tools.nsc.Global
import scala.reflect.ClassTag

abstract class MyIOLattice extends EffectLattice {
  val global: Global
  import global._

  /**
   * These symbols, like the other lazy values here, are looked up on first use because global is
   * an abstract val that is still unset while this superclass's constructor runs.
   */
  lazy val myNoIoClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.myNoIo"))
  lazy val myIoClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.myIo"))
  lazy val mySubClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.mySub"))
  lazy val mySmallestClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.mySmallest"))
  lazy val inputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.input"))
  lazy val outputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.output"))

  lazy val nothingType = definitions.NothingClass.tpe

  type Effect = MyIOEffect
  /**
   * An effect is a set of privileges read as a union: a privilege is granted if any element of tps
   * covers it.
   */
  case class MyIOEffect(tps: List[MyIOType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: MyIOType) = this(List(tp))
    override def toString() = tps.map("@"+_.toString).mkString(" ") + (if (unknown) "+?" else "")
  }

  val ctEvidence: ClassTag[Effect] = implicitly[ClassTag[Effect]]

  abstract class MyIOType {
    /**
     * The default order is by element class: b's runtime class must be the same as this one's or a
     * superclass of it.
     */
    def lte(b: MyIOType) = b.getClass().isAssignableFrom(this.getClass())
    def lteCovariant(aTp: Type, bTp: Type): Boolean = aTp <:< bTp
    def lteContravariant(aTp: Type, bTp: Type): Boolean = bTp <:< aTp
    def lteInvariant(aTp: Type, bTp: Type): Boolean = aTp =:= bTp
    /**
     * Holds when the two types are related by subtyping in either direction.
     */
    def lteCoContravariant(aTp: Type, bTp: Type): Boolean = aTp <:< bTp || bTp <:< aTp
  }

  // effects

  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean): Boolean = bTps.exists(lteFunc(aTp, _))

  class MyIOMyNoIo extends MyIOType {
    /**
     * myNoIo is the least element, below every other element kind.
     */
    override def lte(b: MyIOType) = true
    override def toString() = "myNoIo"
  }
  /**
   * unapply always returns true, so a pattern written as MyIOMyNoIo() matches any instance.
   */
  object MyIOMyNoIo { def apply() = new MyIOMyNoIo(); def unapply(a: MyIOMyNoIo) = true }

  class MyIOMyIo(val tps: List[Type]) extends MyIOType {
    override def lte(b: MyIOType) = b match {
      // Every type in this list must be a subtype of some type in b's list, so an empty list is
      // below any myIo and a type matched against an empty b list fails.
      case b: MyIOMyIo => tps.forall(x => lteOneTps(x, b.tps, lteCovariant))
      case _ => false
    }
    override def toString() = s"myIo[${tps.map(_.toString()).mkString("|")}]"
  }
  object MyIOMyIo { def apply(tps: List[Type]) = new MyIOMyIo(tps); def unapply(e: MyIOMyIo): Option[List[Type]] = Some(e.tps) }

  class MyIOMySub(val tps: (List[Type], List[Type], List[Type])) extends MyIOType {
    override def lte(b: MyIOType) = b match {
      // The first list compares covariantly; the second and third compare contravariantly, so a
      // mySub needing fewer or wider types there lies lower.
      case b: MyIOMySub => tps._1.forall(x => lteOneTps(x, b.tps._1, lteCovariant)) &&
                           tps._2.forall(x => lteOneTps(x, b.tps._2, lteContravariant)) &&
                           tps._3.forall(x => lteOneTps(x, b.tps._3, lteContravariant))
      // Against a myIo, only the second list matters, and each of its types may sit above or below
      // one of the myIo types.
      case b: MyIOMyIo => tps._2.forall(x => lteOneTps(x, b.tps, lteCoContravariant))
      case _ => false
    }
    override def toString() = s"mySub[${tps._1.map(_.toString()).mkString("|")}, ${tps._2.map(_.toString()).mkString("|")}, ${tps._3.map(_.toString()).mkString("|")}]"
  }
  object MyIOMySub { def apply(tps: (List[Type], List[Type], List[Type])) = new MyIOMySub(tps); def unapply(e: MyIOMySub): Option[(List[Type], List[Type], List[Type])] = Some(e.tps) }

  class MyIOMySmallest(val tps: (List[Type], List[Type])) extends MyIOType {
    override def lte(b: MyIOType) = b match {
      case b: MyIOMySmallest => tps._1.forall(x => lteOneTps(x, b.tps._1, lteCovariant)) &&
                           tps._2.forall(x => lteOneTps(x, b.tps._2, lteCovariant))
      // Against a mySub, only the second lists are compared, each type related in either
      // direction; against a myIo, the second list must fall covariantly under its types.
      case b: MyIOMySub => tps._2.forall(x => lteOneTps(x, b.tps._2, lteCoContravariant))
      case b: MyIOMyIo => tps._2.forall(x => lteOneTps(x, b.tps, lteCovariant))
      case _ => false
    }
    override def toString() = s"mySmallest[${tps._1.map(_.toString()).mkString("|")}, ${tps._2.map(_.toString()).mkString("|")}]"
  }
  object MyIOMySmallest { def apply(tps: (List[Type], List[Type])) = new MyIOMySmallest(tps); def unapply(e: MyIOMySmallest): Option[(List[Type], List[Type])] = Some(e.tps) }

  class MyIOInput(val tps: List[Type]) extends MyIOType {
    override def lte(b: MyIOType) = b match {
      case b: MyIOInput => tps.forall(x => lteOneTps(x, b.tps, lteCovariant))
      case _ => false
    }
    override def toString() = s"input[${tps.map(_.toString()).mkString("|")}]"
  }
  object MyIOInput { def apply(tps: List[Type]) = new MyIOInput(tps); def unapply(e: MyIOInput): Option[List[Type]] = Some(e.tps) }

  class MyIOOutput(val tps: List[Type]) extends MyIOType {
    override def lte(b: MyIOType) = b match {
      case b: MyIOOutput => tps.forall(x => lteOneTps(x, b.tps, lteCovariant))
      case _ => false
    }
    override def toString() = s"output[${tps.map(_.toString()).mkString("|")}]"
  }
  object MyIOOutput { def apply(tps: List[Type]) = new MyIOOutput(tps); def unapply(e: MyIOOutput): Option[List[Type]] = Some(e.tps) }

  object MyIOEffect extends Serializable {
    def apply(tp: MyIOType): MyIOEffect = new MyIOEffect(tp)
  }

  // lattice

  lazy val top: Effect =  MyIOEffect(List(new MyIOMyIo(List(definitions.AnyClass.tpe)), new MyIOInput(List(definitions.AnyClass.tpe)), new MyIOOutput(List(definitions.AnyClass.tpe))))
  /**
   * unknown has the same element as bottom and differs only in its flag.
   */
  lazy val bottom: Effect = MyIOEffect(List(new MyIOMyNoIo()))
  lazy val unknown: Effect = MyIOEffect(List(new MyIOMyNoIo()), true)

  def default: Effect = bottom

  /**
   * a is below b if the unknown rule allows it or every element of a is covered by some element of
   * b.
   */
  def lte(a: Effect, b: Effect) = {
    lteUnknown(a, b) || a.tps.forall(lteOne(_, b))
  }

  def lteOne(aTp: MyIOType, b: Effect): Boolean = aTp match {
    // myNoIo is covered even by an effect with an empty list.
    case aTp: MyIOMyNoIo => true
    case _ => b.tps.exists(bTp => aTp.lte(bTp)) // aTp lte bTps
  }

  def lteOneOne(aTp: MyIOType, bTp: MyIOType) = aTp.lte(bTp)

  // drops every type that is below another type of the list
  def elimSub(aTps: List[MyIOType]): List[MyIOType] = aTps match {
    case Nil => Nil
    // Later elements lying below the head t are discarded. For example, with t = myIo[String] and
    // input[Int], myIo[Any] following, nothing is discarded at first, the rest stays as myIo[Any],
    // input[Int], and t is then dropped for lying below myIo[Any].
    case t::ts => val (subtypes, others) = ts.partition(lteOneOne(_, t))
                  val rest = elimSub(others)
                  // t is kept only if none of the reduced remainder covers it; an element equal to
                  // t would already have been dropped by the partition.
                  if (rest.exists(lteOneOne(t, _))) rest else t::rest
  }

  /**
   * Removes, for each tp in turn, every element of aTps lying below it.
   */
  def revoke(aTps: List[MyIOType], tps: List[MyIOType]): List[MyIOType] = (aTps /: tps)((atps, tp) => revoke(atps, tp))

  def revoke(aTps: List[MyIOType], tp: MyIOType): List[MyIOType] = aTps.filterNot(lteOneOne(_, tp))

  def join(a: Effect, b: Effect): Effect = {
    // When either side compares at or below bottom, only the other side's list is used, so its
    // myNoIo element is not carried into the union.
    val tps = if (a <= bottom) b.tps else if (b <= bottom) a.tps else a.tps ++ b.tps
    MyIOEffect(elimSub(tps), joinUnknown(a,b))
  }

  def meet(a: Effect, b: Effect): Effect = {
    val keepA = a.tps.filter(lteOne(_, b))
    val keepB = b.tps.filter(lteOne(_, a))
    // Elements of a that lie below a kept element of b are dropped. For example, with a =
    // myIo[String] and b = myIo[Any], keepB is empty, because Any is not a subtype of String, and
    // the result is myIo[String].
    val aNotB = keepA.filterNot(aTp => keepB.exists(aTp.lte(_)))
    MyIOEffect(aNotB ++ keepB, meetUnknown(a,b))
  }

  def diff(a: Effect, b: Effect): Effect = {
    // Keeps the elements of a that b does not cover.
    val valid = a.tps.filter(!lteOne(_, b))
    MyIOEffect(elimSub(valid), diffUnknown(a, b))
  }

  /**
   * Rebuilds the effect with the same elements and the unknown flag at its default false.
   */
  def getStrictPrivileges(eff: Effect): Effect = MyIOEffect(eff.tps)

  def getStrictPrivilegesTree(eff: Effect): List[Global#Tree] = {
    def ident(name: String) = Ident(rootMirror.staticModule(name))
    def literal(tp: Type) = Literal(Constant(tp.toString()))
    // Wraps each component's string literals in a List(...) call, then wraps those lists in an
    // outer List passed to the runtime object's apply.
    def encode(runtime: String, components: List[List[Tree]]) = {
      val lists = components.map(c => Apply(ident("scala.collection.immutable.List"), c))
      if (eff.tps.size > 0)
        List(Apply(Select(ident(runtime), newTermName("apply")), List(Apply(ident("scala.collection.immutable.List"), lists))))
      else List()
    }
    eff.tps.flatMap {
      // Each element becomes one tree: myNoIo becomes a call with no arguments, and the other
      // kinds carry their types as strings produced by toString.
      case _: MyIOMyNoIo => List(Apply(Select(ident("scala.annotation.effects.myNoIo"), newTermName("apply")), List()))
      case MyIOMyIo(tps) => encode("scala.annotation.effects.runtimeMyIo", List(tps.map(literal)))
      case MyIOMySub(tps) => encode("scala.annotation.effects.runtimeMySub", List(tps._1.map(literal), tps._2.map(literal), tps._3.map(literal)))
      case MyIOMySmallest(tps) => encode("scala.annotation.effects.runtimeMySmallest", List(tps._1.map(literal), tps._2.map(literal)))
      case MyIOInput(tps) => encode("scala.annotation.effects.runtimeInput", List(tps.map(literal)))
      case MyIOOutput(tps) => encode("scala.annotation.effects.runtimeOutput", List(tps.map(literal)))
    }
  }

  // polymorphic effect override

  type OverrideEffect = NeededEffect
  val ctEvidenceOverrideEffect: ClassTag[OverrideEffect] = implicitly[ClassTag[OverrideEffect]]
  /**
   * Wraps an effect as the lattice's OverrideEffect value; constructNeededEffect is the way the
   * type alias above is built.
   */
  case class NeededEffect(e: Effect)
  def constructNeededEffect(e: Effect): OverrideEffect = NeededEffect(e)
}
