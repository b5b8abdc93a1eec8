{
    color: ['#e098c7', '#8fd3e8', '#71669e', '#cc70af', '#7cb4cc', '#a06c9e', '#e3a9cc', '#b8a9db']
}
