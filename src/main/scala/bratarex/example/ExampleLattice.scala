/*
 * Builds an effect lattice over compiler types, where an effect is a list of ExampleType elements
 * plus an unknown flag. Each ExampleType subclass decides its own ordering against another
 * element, mostly by comparing its type lists with the compiler's subtype checks under a chosen
 * variance. The lattice methods lte, join, meet and diff combine these per-element checks, and
 * elimSub prunes elements that another element covers. getStrictPrivilegesTree turns an effect
 * back into trees: annotation constructors, or runtime apply calls whose type arguments are passed
 * as names.
 */
package bratarex.example

import bratarex._

abstract class ExampleLattice extends EffectLattice {

	val global: scala.tools.nsc.Global
	import global._

	val ctEvidence = implicitly[scala.reflect.ClassTag[Effect]]

	// effect type-related classes
	lazy val readeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.reade"))
	/**
	 * These lookups are lazy, so rootMirror is asked for each annotation class only when that
	 * symbol is first used.
	 */
	lazy val writeeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.writee"))
	lazy val alloceClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.alloce"))
	lazy val emptyRefeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.emptyRefe"))
	lazy val testClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.test"))
	lazy val subClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.sub"))
	lazy val subwriteeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.subwritee"))
	lazy val nothingType = definitions.NothingClass.tpe
	abstract class ExampleType {
		/**
		 * The default order compares runtime classes, so an element lies below any instance of its
		 * own class or of a superclass; for example, reade lies below reade only.
		 */
		def lte(b: ExampleType): Boolean = b.getClass.isAssignableFrom(this.getClass)
		def lteCovariant(aTp: Type, bTp: Type) = aTp <:< bTp
		def lteContravariant(aTp: Type, bTp: Type) = bTp <:< aTp
		def lteInvariant(aTp: Type, bTp: Type) = aTp =:= bTp
		/**
		 * This holds when the two types are related in either direction, e.g. String and Object in
		 * either order.
		 */
		def lteCoContravariant(aTp: Type, bTp: Type) = aTp <:< bTp || bTp <:< aTp
	}
	/**
	 * Returns false when bTps is empty, since exists finds nothing.
	 */
	def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: ((T, T) => Boolean)) = bTps.exists(bTp => lteFunc(aTp, bTp))
	object ExampleAlloce {
		def apply(tps: (List[Type], List[Type])): ExampleAlloce = new ExampleAlloce(tps)
		def unapply(e: ExampleAlloce): Option[(List[Type], List[Type])] = Some(e.tps)
	}
	class ExampleAlloce(val tps: (List[Type], List[Type])) extends ExampleType {
		override def lte(b: ExampleType): Boolean = b match {
			case that: ExampleAlloce =>
				// The first list is compared covariantly and the second contravariantly. For
				// example, alloce[(String),(Int)] lies below top's alloce[(Any),(Nothing)] because
				// String <: Any and Nothing <: Int. Two empty lists lie below any alloce.
				this.tps._1.forall(lteOneTps(_, that.tps._1, lteCovariant)) &&
				this.tps._2.forall(lteOneTps(_, that.tps._2, lteContravariant))
			case _ => false
		}
		override def toString = "alloce[(" + tps._1.map(_.toString).mkString(",") + "),(" + tps._2.map(_.toString).mkString(",") + ")]"
	}
	class ExampleEmptyRefe extends ExampleType {
		/**
		 * emptyRefe lies below every element, which is what lets bottom sit under any effect.
		 */
		override def lte(b: ExampleType) = true
		override def toString = "emptyRefe"
	}
	class ExampleReade extends ExampleType {
		override def toString = "reade"
	}
	class ExampleSub extends ExampleType {
		/**
		 * sub lies below sub and reade and is unrelated to every other element.
		 */
		override def lte(b: ExampleType) = b match {
			case _: ExampleSub => true
			case _: ExampleReade => true
			case _ => false
		}
		override def toString = "sub"
	}
	object ExampleTest {
		def apply(tps: List[Type]): ExampleTest = new ExampleTest(tps)
		def unapply(e: ExampleTest): Option[List[Type]] = Some(e.tps)
	}
	class ExampleTest(val tps: List[Type]) extends ExampleType {
		override def lte(b: ExampleType): Boolean = b match {
			case that: ExampleTest =>
				this.tps.forall(lteOneTps(_, that.tps, lteCovariant))
			case _ => false
		}
		override def toString = "test[(" + tps.map(_.toString).mkString(",") + ")]"
	}
	object ExampleWritee {
		def apply(tps: List[Type]): ExampleWritee = new ExampleWritee(tps)
		def unapply(e: ExampleWritee): Option[List[Type]] = Some(e.tps)
	}
	class ExampleWritee(val tps: List[Type]) extends ExampleType {
		override def lte(b: ExampleType): Boolean = b match {
			case that: ExampleWritee =>
				this.tps.forall(lteOneTps(_, that.tps, lteCovariant))
			case _ => false
		}
		override def toString = "writee[(" + tps.map(_.toString).mkString(",") + ")]"
	}
	object ExampleSubwritee {
		def apply(tps: List[Type]): ExampleSubwritee = new ExampleSubwritee(tps)
		def unapply(e: ExampleSubwritee): Option[List[Type]] = Some(e.tps)
	}
	class ExampleSubwritee(val tps: List[Type]) extends ExampleType {
		override def lte(b: ExampleType): Boolean = b match {
			case that: ExampleSubwritee =>
				// Against another subwritee the check is contravariant: each of this element's
				// types needs a subtype among the other's types.
				this.tps.forall(lteOneTps(_, that.tps, lteContravariant))
			case that: ExampleWritee =>
				// Against a writee it is enough for each type to be related, in either direction,
				// to one of the writee's types.
				this.tps.forall(lteOneTps(_, that.tps, lteCoContravariant))
			case _ => false
		}
		override def toString = "subwritee[(" + tps.map(_.toString).mkString(",") + ")]"
	}
	type Effect = ExampleEffect
	object ExampleEffect {
		def apply(tp: ExampleType): ExampleEffect = new ExampleEffect(tp)
	}
	/**
	 * The unknown flag is kept apart from the element list and combined by the inherited
	 * lteUnknown, joinUnknown, meetUnknown and diffUnknown helpers.
	 */
	case class ExampleEffect(tps: List[ExampleType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
		def this(tp: ExampleType) = this(List(tp))

		override def toString = {
			tps.map("@" + _.toString).mkString(" ") + (if (unknown) "+?" else "")
		}
	}

	/**
	 * sub and subwritee are absent here, but sub still lies below top through reade, and subwritee
	 * lies below it when each of its types is related to Object.
	 */
	lazy val top: Effect = ExampleEffect(List(new ExampleReade(),
																						new ExampleWritee(List(definitions.ObjectClass.tpe)),
																						new ExampleAlloce(List(definitions.AnyClass.tpe), List(definitions.NothingClass.tpe)),
																						new ExampleTest(List(definitions.ThrowableClass.tpe))))
	lazy val bottom: Effect = ExampleEffect(List(new ExampleEmptyRefe()))
	/**
	 * This has the same element as bottom; only the unknown flag differs.
	 */
	lazy val unknown: Effect = new ExampleEffect(List(new ExampleEmptyRefe()), true)
	def default = bottom

	def lte(a: Effect, b: Effect): Boolean = {
		// An effect with an empty list lies below everything, because forall holds on Nil.
		lteUnknown(a, b) ||
    a.tps.forall(lteOne(_, b))
	}
	def lteOne(aTp: ExampleType, b: Effect): Boolean = aTp match {
		case _: ExampleEmptyRefe => true
		case _ => b.tps.exists(aTp.lte)
	}
	def lteOneOne(aTp: ExampleType, bTp: ExampleType): Boolean = aTp.lte(bTp)

	/**
	 * Each head t first removes later elements below it. Then t is dropped if the pruned rest
	 * still covers it. For example, [writee(String), writee(Object)] reduces to [writee(Object)].
	 * Of two equal elements, the first one is kept.
	 */
	def elimSub(aTps: List[ExampleType]): List[ExampleType] = aTps match {
		case Nil => Nil
		case t::ts =>
			val (subsumed, others) = ts.partition(lteOneOne(_, t))
			val rest = elimSub(others)
			if (!rest.exists(lteOneOne(t, _))) t :: rest else rest
	}
	/**
	 * Removes every element of aTps that lies below tp.
	 */
	def revoke(aTps: List[ExampleType], tp: ExampleType) = aTps.filterNot(lteOneOne(_, tp))

	def join(a: Effect, b: Effect): Effect = {
		// When one side is at or below bottom, the other side's list is used on its own, so no
		// emptyRefe is carried over.
		val tps = if (a <= bottom) b.tps
							else if (b <= bottom) a.tps
							else a.tps ++ b.tps
		ExampleEffect(elimSub(tps), joinUnknown(a, b))
	}
	def meet(a: Effect, b: Effect): Effect = {
		// Each side keeps only the elements that lie below the other effect.
		val keepA = a.tps.filter(lteOne(_, b))
		val keepB = b.tps.filter(lteOne(_, a))
		def lteOneB(tp: ExampleType) = keepB.exists(lteOneOne(tp, _))
    // Elements of A already covered by a kept B element are dropped so they do not appear twice.
    // keepB itself is not pruned.
    val aNotB = keepA.filterNot(lteOneB)

		ExampleEffect(aNotB ++ keepB, meetUnknown(a, b))
	}
	def diff(a: Effect, b: Effect): Effect = {
		// Keeps only the elements of a that b does not cover, so emptyRefe never survives.
		val valid = a.tps.filter(!lteOne(_, b))
		ExampleEffect(elimSub(valid), diffUnknown(a, b))
	}
	/**
	 * Copies the element list and leaves the unknown flag at its default of false.
	 */
	def getStrictPrivileges(eff: Effect): Effect = ExampleEffect(eff.tps)

  def getStrictPrivilegesTree(eff: Effect): List[scala.tools.nsc.Global#Tree] = {
    eff.tps.flatMap(_ match {
      case _: ExampleReade => List(reify(scala.annotation.effects.reade()).tree)
      case ExampleWritee(tps) =>
        // Types are passed as their toString names in string literals, not as type trees.
        val lists = List(Apply(Ident(reify(List).tree.symbol), tps.map(tp => Literal(Constant(tp.toString)))))
        if (eff.tps.size > 0)
          List(Apply(Select(Ident(reify(scala.annotation.effects.runtimeWritee).tree.symbol), newTermName("apply")), List(Apply(Ident(reify(List).tree.symbol), lists))))
        else List()
      case ExampleAlloce(tps) =>
        // alloce gives two inner lists, covariant first and then contravariant, in the order of
        // its tps pair.
        val lists = List(
          Apply(Ident(reify(List).tree.symbol), tps._1.map(tp => Literal(Constant(tp.toString)))),
          Apply(Ident(reify(List).tree.symbol), tps._2.map(tp => Literal(Constant(tp.toString)))))
        if (eff.tps.size > 0)
          List(Apply(Select(Ident(reify(scala.annotation.effects.runtimeAlloce).tree.symbol), newTermName("apply")), List(Apply(Ident(reify(List).tree.symbol), lists))))
        else List()
      case _: ExampleEmptyRefe => List(reify(scala.annotation.effects.emptyRefe()).tree)
      case ExampleTest(tps) =>
        val lists = List(Apply(Ident(reify(List).tree.symbol), tps.map(tp => Literal(Constant(tp.toString)))))
        if (eff.tps.size > 0)
          List(Apply(Select(Ident(reify(scala.annotation.effects.runtimeTest).tree.symbol), newTermName("apply")), List(Apply(Ident(reify(List).tree.symbol), lists))))
        else List()
      case _: ExampleSub => List(reify(scala.annotation.effects.sub()).tree)
      case ExampleSubwritee(tps) =>
        val lists = List(Apply(Ident(reify(List).tree.symbol), tps.map(tp => Literal(Constant(tp.toString)))))
        if (eff.tps.size > 0)
          List(Apply(Select(Ident(reify(scala.annotation.effects.runtimeSubwritee).tree.symbol), newTermName("apply")), List(Apply(Ident(reify(List).tree.symbol), lists))))
        else List()
    })
  }

  // OverrideEffect-related boilerplate
  type OverrideEffect = NeededEffect
  val ctEvidenceOverrideEffect = implicitly[scala.reflect.ClassTag[OverrideEffect]]
  // Wraps an effect so it can serve as the lattice's override-effect type.
  case class NeededEffect(e: Effect)

	def constructNeededEffect(e: Effect): OverrideEffect = NeededEffect(e)
}
