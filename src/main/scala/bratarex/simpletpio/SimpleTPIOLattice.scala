/*
 * Implements an effect lattice over I/O privileges, where an effect is a list of privilege
 * elements plus an unknown flag. Each element class defines a partial order through lte, and lte,
 * join, meet and diff on whole effects are built from that order. A no-IO element sits below every
 * other element, input elements are compared by subtyping of their type lists, and subinput
 * elements sit below matching input elements. getStrictPrivilegesTree turns an effect back into
 * compiler trees that call the matching annotation constructors.
 */
package bratarex.simpletpio

import scala.tools.nsc.Global
import bratarex.EffectLattice
import bratarex.WithUnknownEffect
import scala.reflect.ClassTag

abstract class SimpleTPIOLattice extends EffectLattice {
  val global: Global
  import global.reify
  /**
   * These are lazy because global is an abstract val: a subclass sets it only after this
   * constructor has run, so an eager val here would read it before it is set.
   */
  lazy val simpleTPNoIOClass = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.simpleTPNoIO"))
  lazy val simpleTPOutputClass = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.simpleTPOutput"))
  lazy val simpleTPInputClass = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.simpleTPInput"))
  lazy val simpleTPSubinputClass = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.simpleTPSubinput"))
  lazy val nothingType = global.definitions.NothingClass.tpe

  type Effect = SimpleTPIOEffect
  /**
   * The unknown flag travels separately from the elements, and the lattice operations combine it
   * through the inherited *Unknown helpers.
   */
  case class SimpleTPIOEffect(tps: List[SimpleTPIOType] = List(), override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: SimpleTPIOType) = {
      this(List(tp))
    }

    override def toString() = {
      tps.map(tp => "@"+tp.toString).mkString(" ") + (if(unknown) "+?" else "")
    }
  }
  abstract class SimpleTPIOType {
    /**
     * By default, a is below b when b's runtime class is a's class or one of its superclasses. For
     * example, Output lte Output is true, but Output lte NoIO is false.
     */
    def lte(b: SimpleTPIOType): Boolean = b.getClass.isAssignableFrom(this.getClass)
    def lteCovariant(aTp: global.Type, bTp: global.Type): Boolean = aTp <:< bTp
    def lteContravariant(aTp: global.Type, bTp: global.Type): Boolean = bTp <:< aTp
    def lteInvariant(aTp: global.Type, bTp: global.Type): Boolean = aTp =:= bTp
    def lteCoContravariant(aTp: global.Type, bTp: global.Type): Boolean = aTp <:< bTp || bTp <:< aTp
  }

  class SimpleTPIOSimpleTPNoIO extends SimpleTPIOType {
    /**
     * NoIO is below every element, including itself.
     */
    override def lte(b: SimpleTPIOType) = true
    override def toString = "simpleTPNoIO"
  }
  object SimpleTPIOSimpleTPNoIO {
    def apply() = new SimpleTPIOSimpleTPNoIO
    /**
     * unapply returns a Boolean, so the pattern matches any instance and binds nothing.
     */
    def unapply(a: SimpleTPIOSimpleTPNoIO) = true
  }
  class SimpleTPIOSimpleTPOutput extends SimpleTPIOType {
    override def toString = "simpleTPOutput"
  }
  object SimpleTPIOSimpleTPOutput {
    def apply() = new SimpleTPIOSimpleTPOutput
    def unapply(a: SimpleTPIOSimpleTPOutput) = true
  }
  class SimpleTPIOSimpleTPInput(val tps: List[global.Type]) extends SimpleTPIOType {
    /**
     * Input a is below Input b when each of a's types is a subtype of some type in b. For example,
     * Input[String] lte Input[Any] is true. An empty type list is below any Input.
     */
    override def lte(b: SimpleTPIOType) = b match {
      case input: SimpleTPIOSimpleTPInput => {
        tps.forall((x: global.Type) => lteOneTps(x, input.tps, lteCovariant _))
      }
      case _ => false
    }
    override def toString = {
      "simpleTPInput["+tps.map(tp=>tp.toString).mkString("|")+"]"
    }
  }
  object SimpleTPIOSimpleTPInput {
    def apply(tps: List[global.Type]) = new SimpleTPIOSimpleTPInput(tps)
    def unapply(e: SimpleTPIOSimpleTPInput) = Some(e.tps)
  }
  class SimpleTPIOSimpleTPSubinput(val tps: List[global.Type]) extends SimpleTPIOType {
    /**
     * Subinput uses the same covariant check against both Subinput and Input, so Subinput[String]
     * lte Input[Any] is true, while an Input is never below a Subinput.
     */
    override def lte(b: SimpleTPIOType) = b match {
      case subinput: SimpleTPIOSimpleTPSubinput => {
        tps.forall((x: global.Type) => lteOneTps(x, subinput.tps, lteCovariant _))
      }
      case input: SimpleTPIOSimpleTPInput => {
        tps.forall((x: global.Type) => lteOneTps(x, input.tps, lteCovariant _))
      }
      case _ => false
    }
    override def toString = {
      "simpleTPSubinput["+tps.map(tp=>tp.toString).mkString("|")+"]"
    }
  }
  object SimpleTPIOSimpleTPSubinput {
    def apply(tps: List[global.Type]) = new SimpleTPIOSimpleTPSubinput(tps)
    def unapply(e: SimpleTPIOSimpleTPSubinput) = Some(e.tps)
  }

  object SimpleTPIOEffect {
    def apply(tp: SimpleTPIOType) = new SimpleTPIOEffect(tp)
  }

  val ctEvidence: ClassTag[Effect] = implicitly[ClassTag[Effect]]

  /**
   * top holds Output and Input[Any]. Every Input and Subinput lies below the Input[Any] element.
   */
  lazy val top: Effect = SimpleTPIOEffect(List(new SimpleTPIOSimpleTPOutput(), new SimpleTPIOSimpleTPInput(List(global.definitions.AnyClass.tpe))))
  lazy val bottom: Effect = SimpleTPIOEffect(List(new SimpleTPIOSimpleTPNoIO()))
  lazy val unknown: Effect = SimpleTPIOEffect(List(new SimpleTPIOSimpleTPNoIO()), true)
  def default = bottom

  /**
   * Every element of a must be covered by some element of b. If a has no elements, this is true.
   */
  def lte(a: Effect, b: Effect) = lteUnknown(a, b) || a.tps.forall((x: SimpleTPIOType) => lteOne(x, b))

  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean) = bTps.exists((bTp: T) => lteFunc(aTp, bTp))

  def lteOne(aTp: SimpleTPIOType, b: Effect) = {
    aTp match {
      // NoIO is covered even when b has no elements.
      case _: SimpleTPIOSimpleTPNoIO => true
      case _ => b.tps.exists((bTp: SimpleTPIOType) => aTp.lte(bTp))
    }
  }

  def lteOneOne(aTp: SimpleTPIOType, bTp: SimpleTPIOType): Boolean = aTp.lte(bTp)

  // Removes the elements that are subsumed by another element of the list
  def elimSub(aTps: List[SimpleTPIOType]): List[SimpleTPIOType] = {
    // Trace for [Input[String], Input[Any]]: Input[Any] is not below Input[String], so it stays in
    // others, and rest becomes [Input[Any]]. Input[String] lies below rest, so the result is
    // [Input[Any]].
    aTps match {
      case Nil => Nil
      case t::ts => {
        val (subs, others) = ts.partition((t1: SimpleTPIOType) => lteOneOne(t1, t))
        val rest = elimSub(others)
        // Equal elements also count as below t, so they fall into subs and are dropped, and the
        // first copy is the one kept.
        if(rest.exists(t1 => lteOneOne(t, t1))) rest
        else t::rest
      }
    }
  }

  def revoke(aTps: List[SimpleTPIOType], tps: List[SimpleTPIOType]): List[SimpleTPIOType] = {
    tps.foldLeft(aTps)((atps: List[SimpleTPIOType], tp: SimpleTPIOType) => revoke(atps, tp))
  }
  def revoke(aTps: List[SimpleTPIOType], tp: SimpleTPIOType): List[SimpleTPIOType] = {
    // Removes every element that lies at or below tp.
    aTps.filterNot((t: SimpleTPIOType) => lteOneOne(t, tp))
  }

  def join(a: Effect, b: Effect): Effect = {
    // When one side is at or below bottom, the result takes only the other side's elements, and
    // elimSub then removes any subsumed ones.
    val tps: List[SimpleTPIOType] = if(a <= bottom) b.tps else if(b <= bottom) a.tps else a.tps ++ b.tps
    SimpleTPIOEffect(elimSub(tps), joinUnknown(a, b))
  }
  def meet(a: Effect, b: Effect): Effect = {
    val keepA = a.tps.filter((x: SimpleTPIOType) => lteOne(x, b))
    val keepB = b.tps.filter((x: SimpleTPIOType) => lteOne(x, a))
    // Keeps each element of a side only if the other side covers it. A's survivors that lie below
    // a kept B element are dropped. For example, meet(Input[String], Input[Any]) keeps only
    // Input[String], because Input[Any] is not covered by a.
    val aNotB = keepA.filterNot((aTp: SimpleTPIOType) => keepB.exists((bTp: SimpleTPIOType) => aTp.lte(bTp)))
    SimpleTPIOEffect(aNotB ++ keepB, meetUnknown(a, b))
  }
  def diff(a: Effect, b: Effect): Effect = {
    // Keeps the elements of a that b does not cover, then removes any that are subsumed within the
    // result.
    val valid = a.tps.filter((x: SimpleTPIOType) => !lteOne(x, b))
    SimpleTPIOEffect(elimSub(valid), diffUnknown(a, b))
  }
  def getStrictPrivileges(eff: Effect): Effect = {
    // Keeps the elements but resets unknown to its default of false.
    SimpleTPIOEffect(eff.tps)
  }
  def getStrictPrivilegesTree(eff: Effect): List[Global#Tree] = {
    eff.tps.flatMap((tp: SimpleTPIOType) => tp match {
      case _: SimpleTPIOSimpleTPNoIO => List(reify{scala.annotation.effects.simpleTPNoIO()}.tree)
      case _: SimpleTPIOSimpleTPOutput => List(reify{scala.annotation.effects.simpleTPOutput()}.tree)
      case SimpleTPIOSimpleTPInput(tps) => {
        // Each type becomes a string literal of its toString. The strings are wrapped in
        // List(...), and that list is wrapped again in an outer List(...), so the runtime apply
        // receives a list holding one list of names.
        val lists = List(global.Apply(global.Ident(reify{List}.tree.symbol),tps.map((t: global.Type) => global.Literal(global.Constant(t.toString)))))
        if(eff.tps.size > 0) List(
          global.Apply(
            global.Select(
              global.Ident(reify{scala.annotation.effects.runtimeSimpleTPInput}.tree.symbol),
              global.newTermName("apply")
            ),
            List(global.Apply(global.Ident(reify{List}.tree.symbol), lists))
          )
        )
        else List()
      }
      case SimpleTPIOSimpleTPSubinput(tps) => {
        val lists = List(global.Apply(global.Ident(reify{List}.tree.symbol),tps.map((t: global.Type) => global.Literal(global.Constant(t.toString)))))
        if(eff.tps.size > 0) List(
          global.Apply(
            global.Select(
              global.Ident(reify{scala.annotation.effects.runtimeSimpleTPSubinput}.tree.symbol),
              global.newTermName("apply")
            ),
            List(global.Apply(global.Ident(reify{List}.tree.symbol), lists))
          )
        )
        else List()
      }
    })
  }

  type OverrideEffect = NeededEffect
  /**
   * Wraps an effect so overrides can carry the effect they need as a separate type.
   */
  case class NeededEffect(e: Effect)
  val ctEvidenceOverrideEffect: ClassTag[OverrideEffect] = implicitly[ClassTag[OverrideEffect]]
  def constructNeededEffect(e: Effect): OverrideEffect = NeededEffect(e)

}
