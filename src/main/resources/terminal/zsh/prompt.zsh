# Sourced by the bundled .zshrc after the user's own: the Vi keymap when the terminal asks for it.
if [[ $WTFCODE_ZSH_VI == 1 ]]; then bindkey -v; fi
