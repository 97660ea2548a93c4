package bratarex

/**
 * Mixed into every lattice's effect. An unknown effect (printed "+?") may hold more than it lists.
 */
trait WithUnknownEffect {
  val unknown: Boolean
}
